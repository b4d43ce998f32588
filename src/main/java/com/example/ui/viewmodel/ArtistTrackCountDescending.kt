/*
 * Comparator placing artists with more tracks first; equal track counts compare as zero.
 */
package com.example.ui.viewmodel

/** Orders artists by track count, largest first. */
internal class ArtistTrackCountDescending : Comparator<ArtistSummary> {
    override fun compare(a: ArtistSummary, b: ArtistSummary): Int =
        compareValues(b.trackCount, a.trackCount)
}
