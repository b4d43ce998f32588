/*
 * Adapts a per-item content type function to a per-index lookup over items.
 */
package com.example.ui.screens

private class ListenerStatsItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
