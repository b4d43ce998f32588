/*
 * Holds now-playing metadata for one radio and builds a single display line from it.
 */
package com.example.data.panel

data class PanelLiveRadioNowPlaying(
    val radioId: String,
    val radioName: String = "",
    val rawTitle: String = "",
    val artist: String = "",
    val title: String = "",
    val coverUrl: String? = null,
    val updatedAt: String? = null
) {
    val displayLine: String
        get() {
            val artistText = artist.trim()
            val titleText = title.trim()
            // Artist "A" with a blank title gives "A"; if both are blank, the trimmed rawTitle is
            // used, which may itself be empty.
            return when {
                artistText.isNotBlank() && titleText.isNotBlank() -> "$artistText — $titleText"
                titleText.isNotBlank() -> titleText
                artistText.isNotBlank() -> artistText
                else -> rawTitle.trim()
            }
        }
}
