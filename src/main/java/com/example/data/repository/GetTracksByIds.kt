/*
 * Loads tracks from the dao in batches and merges them into one map keyed by track ID.
 */
package com.example.data.repository

import com.example.data.local.TrackEntity

/**
 * Busca as faixas em lotes de 450 IDs distintos.
 * Devolve só as faixas encontradas, indexadas pelo ID.
 */
suspend fun MusicRepository.getTracksByIds(trackIds: List<String>): Map<String, TrackEntity> {
    if (trackIds.isEmpty()) return emptyMap()
    val allLi = LinkedHashMap<String, TrackEntity>(trackIds.size)
    // Distinct IDs avoid repeated lookups, so 1000 distinct IDs become three queries of 450, 450
    // and 100.
    for (chunk in trackIds.distinct().chunked(450)) {
        for (t in dao.getTracksByIds(chunk)) {
            allLi[t.id] = t
        }
    }
    return allLi
}
