/*
 * Maps a list index to the content type computed for that element.
 */
package com.example.ui.screens

internal class SearchScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
