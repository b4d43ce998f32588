/*
 * Adapts a per-item key function to a per-index lookup over items.
 */
package com.example.ui.screens

internal class ListenerStatsItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
