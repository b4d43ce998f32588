/*
 * Turns a per-item content-type function into a lookup that takes a list index.
 */
package com.example.ui.screens

class AlbumItemContentType(
    val contentType: (Any?) -> Any,
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
