/*
 * Exposes the home state as a cold Flow. Each collection builds a new combiner and recomputes the
 * state whenever any source flow emits.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

internal class HomeUiStateFlow(
    private val flows: Array<Flow<*>>,
    private val viewModel: UpMusicViewModel
) : Flow<HomeUiState> {

    override suspend fun collect(collector: FlowCollector<HomeUiState>) {
        val combiner = HomeUiStateCombiner(viewModel)
        // combineTransform waits until every flow has emitted once, then passes the latest values
        // in array order.
        combineTransform<Any?, HomeUiState>(flows.asIterable()) { values ->
            combiner.emitState(this, values)
        }.collect(collector)
    }
}
