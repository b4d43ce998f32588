/*
 * Links one track to one playlist at a position; a playlist's tracks are read in position order.
 */
package com.example.data.local

import androidx.room.Entity

/**
 * The key starts with playlistId and position, so a playlist's links are stored and read in
 * order. `UpMusicDao.addTrackToPlaylist` sets the position itself, after the playlist's last track.
 */
@Entity(tableName = "playlist_tracks", primaryKeys = ["playlistId", "position"])
data class PlaylistTrackCrossRef(
    val playlistId: Long,

    val trackId: String,

    val position: Int = 0,
)
