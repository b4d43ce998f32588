/*
 * Comparator placing albums with more tracks first by swapping the compared arguments.
 */
package com.example.ui.viewmodel

/** Orders albums by track count, largest first. */
internal class AlbumTrackCountDescending : Comparator<AlbumSummary> {
    override fun compare(a: AlbumSummary, b: AlbumSummary): Int =
        compareValues(b.trackCount, a.trackCount)
}
