/*
 * One ranked track row on the recap card, with its play count.
 */
package com.example.share

data class RecapTrackEntry(
    val rank: Int,
    val title: String,
    val artist: String,
    val playCount: Int,
)
