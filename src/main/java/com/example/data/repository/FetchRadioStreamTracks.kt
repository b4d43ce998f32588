/*
 * Builds a radio's track list through panelSource. It cleans the excluded IDs, fetches the stream
 * and maps each track to a TrackEntity. If the exclusions leave nothing, it fetches again without
 * them.
 */
package com.example.data.repository

import com.example.data.local.TrackEntity
import com.example.data.panel.PanelRadioStreamResult

/**
 * Busca a lista de faixas de uma rádio com duas tentativas:
 * 1) com as exclusões (até 120 IDs) + `limit`;
 * 2) se vier **0** faixas e havia exclusões, repete **sem** exclusões.
 */
suspend fun MusicRepository.fetchRadioStreamTracks(
    excludeLocalTrackIds: List<String>,
    idOrGenre: String,
    limit: Int
): List<TrackEntity> {
    // Strips the "panel:" prefix and spaces, then drops blank and repeated IDs before keeping the
    // last 120, so 150 distinct IDs lose their first 30.
    val excludeTracks = excludeLocalTrackIds
        .map { it.removePrefix("panel:").trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .takeLast(120)
    fun map(stream: PanelRadioStreamResult) = stream.tracks.map { panelSource.toTrackEntity(it) }
    var tracks = panelSource.fetchRadioStream(
        idOrGenre,
        limit,
        excludeTracks
    )
    var tracksEnt = map(tracks)
    // The retry runs only when exclusions were sent, so an empty result from a request without
    // exclusions is returned as is.
    if (tracksEnt.isEmpty() && excludeTracks.isNotEmpty()) {
        tracks = panelSource.fetchRadioStream(
            idOrGenre,
            limit,
            emptyList()
        )
        tracksEnt = map(tracks)
    }
    return tracksEnt
}
