/*
 * Gives every top-track row the same content type, so they can share reusable layouts.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class TopTrackRowContentType(
    private val items: List<TrackEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The item is still read, although the content type is the same for every row
        items[index]
        return "top_track_row"
    }
}
