/*
 * Publishes each status string a flow emits by writing it straight into the view model's status
 * message state.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted status message to [UpMusicViewModel]'s `_statusMessage`. */
internal class StatusMessageCollector(
    private val model: UpMusicViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model._statusMessage.value = value
    }
}
