/*
 * Maps a list index to a lazy-list content type, answering null for every index in range.
 */
package com.example.ui.screens

private class ListenerStatsDefaultContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only looked up; every item shares the null content type.
        val item = items[index]
        return null
    }
}
