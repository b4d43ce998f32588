/*
 * Maps an index to the content type of the item there, including null items.
 */
package com.example.ui.screens

private class DefaultItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
