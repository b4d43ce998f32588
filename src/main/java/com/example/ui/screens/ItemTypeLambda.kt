/*
 * Turns an index into the content type of that item in items.
 */
package com.example.ui.screens

internal class ItemTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
