/*
 * Turns a two-argument key function over an item list into a one-argument function of the index.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class ListenerStatsItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
): Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size makes get throw before key runs.
        return key.invoke(index, items.get(index = index))
    }
}
