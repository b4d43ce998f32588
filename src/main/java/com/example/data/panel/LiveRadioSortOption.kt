/*
 * Defines the fixed set of orderings that a live radio list request can use.
 */
package com.example.data.panel

/** Sort modes for live radio lists, each with the value used in API requests. */
enum class LiveRadioSortOption(val apiValue: String) {
    FEATURED("featured"),
    POPULAR("popular"),
    NAME("name"),
    RECENT("recent"),
}
