/*
 * Maps a lazy-list index to its item's key by applying key to items[index].
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class CollectionDetailKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
