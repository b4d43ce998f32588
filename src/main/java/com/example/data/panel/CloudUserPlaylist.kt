/*
 * Holds a user playlist's metadata and its ordered list of track ids.
 */
package com.example.data.panel

data class CloudUserPlaylist(
    val id: String,
    val name: String,
    val description: String = "",
    val coverUrl: String? = null,
    val trackIds: List<String> = emptyList(),
    val updatedAt: String? = null,
)
