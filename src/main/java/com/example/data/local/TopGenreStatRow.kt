/*
 * Holds one row pairing a genre with its total play count.
 */
package com.example.data.local

data class TopGenreStatRow(
    val genre: String,
    val totalPlays: Int
)
