/*
 * Converts each track list to an id set before forwarding it downstream.
 */
package com.example.ui.viewmodel

import com.example.data.local.TrackEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted track list to the set of its track ids.
 */
class TrackIdsCollector(private val downstream: FlowCollector<Set<*>>) : FlowCollector<List<TrackEntity>> {
    override suspend fun emit(value: List<TrackEntity>) {
        // Duplicate ids collapse, so the set can be smaller than the list.
        downstream.emit(value.mapTo(HashSet(value.size)) { it.id })
    }
}
