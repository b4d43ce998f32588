/*
 * Runs a single trimmed search against the dao and returns the matching tracks.
 */
package com.example.data.repository

import com.example.data.local.TrackEntity

/**
 * Consulta única (sem Flow); consultas em branco devolvem lista vazia.
 */
suspend fun MusicRepository.searchTracksSnapshot(query: String, limit: Int): List<TrackEntity> {
    // The dao receives the query without surrounding spaces.
    val t = query.trim()
    if (t.isBlank()) return emptyList()
    return dao.searchTracksSnapshot(t, limit)
}
