/*
 * Adapts a content-type function over items into the index-based form a lazy list asks for.
 */
package com.example.ui.screens

// Maps a lazy list index to the content type of the item at that index.
internal class QuickPicksContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
