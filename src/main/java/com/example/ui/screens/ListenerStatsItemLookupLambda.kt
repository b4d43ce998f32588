/*
 * Looks up the item at an index and returns null whatever the item is.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class ListenerStatsItemLookupLambda(
    private val items: List<Any?>
): Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size throws IndexOutOfBoundsException here.
        items.get(index = index)
        return null
    }
}
