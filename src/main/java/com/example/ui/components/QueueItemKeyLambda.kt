/*
 * Produces a list key by passing key both the index and the item at that index.
 */
package com.example.ui.components

class QueueItemKeyLambda<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
