/*
 * Immutable UI state for a radio: identifiers, name, genre, artists, cover and a loading-more
 * flag.
 */
package com.example.playback

data class ActiveRadioUiState(
    val radioId: String,
    val streamKey: String,
    val name: String,
    val genre: String = "",
    val artists: List<String> = emptyList(),
    val coverUrl: String? = null,
    val isLoadingMore: Boolean = false
)
