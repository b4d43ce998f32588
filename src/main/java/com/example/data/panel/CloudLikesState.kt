/*
 * Holds the liked ids for each target type and answers whether a raw id is liked. isLiked
 * normalizes the id first, so the sets must hold normalized ids to match.
 */
package com.example.data.panel

data class CloudLikesState(
    val trackIds: Set<String> = emptySet(),
    val liveRadioIds: Set<String> = emptySet(),
    val radioIds: Set<String> = emptySet(),
    /** Канонический ключ исполнителя. */
    val artistKeys: Set<String> = emptySet(),
    val playlistIds: Set<String> = emptySet(),
    val catalogIds: Set<String> = emptySet(),
) {
    fun isLiked(type: CloudLikeTargetType, rawTargetId: String): Boolean {
        val id = normalizeTargetId(type, rawTargetId)
        // An id that is blank after normalizing, such as a bare "panel:" track id, is never liked.
        if (id.isBlank()) return false
        return when (type) {
            CloudLikeTargetType.TRACK -> id in trackIds
            CloudLikeTargetType.LIVE_RADIO -> id in liveRadioIds
            CloudLikeTargetType.RADIO -> id in radioIds
            CloudLikeTargetType.ARTIST -> id in artistKeys
            CloudLikeTargetType.PLAYLIST -> id in playlistIds
            CloudLikeTargetType.CATALOG -> id in catalogIds
        }
    }

    companion object {
        /**
         * Trims, then strips one prefix from tracks and up to two from playlists
         * ("panel_pl:cloud_pl:7" becomes "7") and lowercases artists. Other types are only
         * trimmed.
         */
        fun normalizeTargetId(type: CloudLikeTargetType, rawId: String): String {
            val raw = rawId.trim()
            return when (type) {
                CloudLikeTargetType.TRACK -> raw.removePrefix("panel:")
                CloudLikeTargetType.PLAYLIST ->
                    raw.removePrefix("panel_pl:").removePrefix("cloud_pl:")
                CloudLikeTargetType.ARTIST -> raw.lowercase()
                else -> raw
            }
        }
    }
}
