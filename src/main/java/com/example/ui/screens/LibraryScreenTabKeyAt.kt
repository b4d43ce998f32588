/*
 * Turns an index into a key by applying key to items[index].
 */
package com.example.ui.screens

class LibraryScreenTabKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
