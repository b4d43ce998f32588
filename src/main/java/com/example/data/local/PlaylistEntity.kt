/*
 * Describes one playlist: its name, description, cover and, for playlists that come from the panel
 * or the cloud library, the remote key ("panel_pl:<id>" or "cloud_pl:<id>") it is matched on.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,

    val name: String,

    val description: String = "",

    val createdAt: Long = System.currentTimeMillis(),

    val remoteId: String? = null,

    val coverUrl: String? = null,

    val isFavorite: Boolean = false,

    val isFeatured: Boolean = false,
)
