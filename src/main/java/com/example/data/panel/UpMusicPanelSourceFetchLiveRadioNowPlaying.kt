/*
 * Fetches the now-playing track for a live radio; every failure, including exceptions caught by
 * runCatching, yields null.
 */
package com.example.data.panel

/** Faixa tocando agora na emissora ao vivo; null em caso de falha. */
internal suspend fun UpMusicPanelSource.fetchLiveRadioNowPlayingResult(
    radioId: String
): PanelLiveRadioNowPlaying? {
    if (radioId.isBlank()) return null
    return runCatching {
        val response = api.getLiveRadioNowPlaying(radioId)
        // A non-2xx status leaves the block with null rather than throwing.
        if (!response.isSuccessful) return@runCatching null
        val body = response.body()?.use { it.string() }.orEmpty()
        if (body.isBlank()) null else PanelJsonParser.parseLiveRadioNowPlaying(body, fallbackId = radioId)
    }.getOrNull()
}
