/*
 * Collects the upstream flow of string sets and emits every value unchanged and in order to the
 * collector, so each collect call starts its own upstream collection.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that forwards each upstream value to the collector.
 */
class UpMusicViewModelSpecialMapFlow(
    private val upstream: Flow<HashSet<String>>
) : Flow<HashSet<String>> {
    override suspend fun collect(collector: FlowCollector<HashSet<String>>) {
        upstream.collect { value ->
            collector.emit(value)
        }
    }
}
