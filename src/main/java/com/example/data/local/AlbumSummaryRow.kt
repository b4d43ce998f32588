/*
 * Holds one album name from the library.
 */
package com.example.data.local

data class AlbumSummaryRow(
    val name: String
)
