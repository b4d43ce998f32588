/*
 * Holds one revision of a cloud library: liked ids grouped by kind, playlists, and optional
 * preferences, playback state and history.
 */
package com.example.data.panel

/**
 * Every field defaults to zero, false, empty or null, so a snapshot can be built from any subset
 * of its fields.
 */
data class CloudLibrarySnapshot(
    val revision: Long = 0L,
    val unchanged: Boolean = false,
    val likedTrackIds: List<String> = emptyList(),
    val likedLiveRadioIds: List<String> = emptyList(),
    val likedRadioIds: List<String> = emptyList(),
    val likedArtistKeys: List<String> = emptyList(),
    val likedPlaylistIds: List<String> = emptyList(),
    val likedCatalogIds: List<String> = emptyList(),
    val playlists: List<CloudUserPlaylist> = emptyList(),
    val preferences: CloudLibraryPreferences? = null,
    val playback: CloudPlaybackResumeState? = null,
    val history: List<CloudLibraryHistoryEntry> = emptyList(),
)
