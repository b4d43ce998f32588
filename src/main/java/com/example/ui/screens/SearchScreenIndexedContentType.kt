/*
 * Turns a list index into a content type by applying contentType to the track at that index.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class SearchScreenIndexedContentType(
    private val contentType: (TrackEntity) -> Any?,
    private val items: List<TrackEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
