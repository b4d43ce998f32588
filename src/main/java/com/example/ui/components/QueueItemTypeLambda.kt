package com.example.ui.components

class QueueItemTypeLambda<T>(items: List<T>) : (Int) -> Any? {
    private val items: List<T> = items
    override fun invoke(index: Int): Any? {
        // The item is read, but no content type is assigned.
        items[index]
        return null
    }
}
