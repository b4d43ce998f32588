/*
 * Describes one catalog entry; only id, name, artist and coverUrl must be given.
 */
package com.example.data.panel

data class PanelCatalogItem(
    val id: String,
    val name: String,
    val artist: String,
    val coverUrl: String?,
    val description: String = "",
    val genre: String? = null,
    val isFeatured: Boolean = false,
    val trackCount: Int = 0
)
