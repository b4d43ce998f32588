/*
 * Describes one audio track: its source, metadata, play statistics and offline download state.
 * Defaults make a new track start unplayed, not a favorite and not downloaded.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracks")
data class TrackEntity(
    @PrimaryKey
    val id: String,

    val uri: String,

    val title: String,

    val artist: String,

    val album: String,

    val durationMs: Long,

    val mimeType: String,

    val fileSizeBytes: Long,

    val sourceFolderUri: String?,

    val sourceFolderName: String,

    val sourceType: String,

    val artworkPath: String?,

    val isFavorite: Boolean = false,

    val playCount: Int = 0,

    val lastPlayedAt: Long? = null,

    val addedAt: Long = System.currentTimeMillis(),

    val catalogId: String? = null,

    val genre: String? = null,

    val localVaultFile: String? = null,

    val downloadedBytes: Long = 0L,

    val downloadedAt: Long? = null,
) {
    /**
     * True only when localVaultFile is non-null and not blank; downloadedBytes and downloadedAt
     * are not checked.
     */
    val isDownloadedOffline: Boolean
        get() = !localVaultFile.isNullOrBlank()
}
