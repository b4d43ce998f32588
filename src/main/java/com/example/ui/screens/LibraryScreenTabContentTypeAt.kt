/*
 * Turns an index into a content type via contentType(items[index]); out-of-range indices throw.
 */
package com.example.ui.screens

class LibraryScreenTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
