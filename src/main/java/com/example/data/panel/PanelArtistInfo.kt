/*
 * Holds one artist's details and counts; every field but name defaults to empty, zero or null.
 */
package com.example.data.panel

data class PanelArtistInfo(
    val id: String = "",
    val name: String,
    val genre: String = "",
    val origin: String = "",
    val formedYear: String = "",
    val photoUrl: String? = null,
    val synopsis: String = "",
    val hasSynopsis: Boolean = false,
    val tracksCount: Int = 0,
    val catalogsCount: Int = 0
)
