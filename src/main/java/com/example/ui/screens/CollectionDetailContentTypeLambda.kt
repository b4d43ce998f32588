/*
 * Resolves a lazy-list index to a content type by applying contentType to items[index].
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class CollectionDetailContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
