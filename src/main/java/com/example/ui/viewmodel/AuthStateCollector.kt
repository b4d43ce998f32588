/*
 * Forwards every auth state change to the subscription expiry reminder manager, and starts a
 * library sync and a heartbeat whenever the client is active.
 */
package com.example.ui.viewmodel

import com.example.data.panel.ClientAuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Passes each auth state change on to the subscription expiry reminder manager.
 * Failures are swallowed.
 */
internal class AuthStateCollector(
    private val launchScope: CoroutineScope,
    private val model: UpMusicViewModel,
) : FlowCollector<ClientAuthState> {
    override suspend fun emit(value: ClientAuthState) {
        // Exceptions from the manager are caught and dropped, so one failed update does not stop
        // collection of later auth states.
        runCatching {
            model.subscriptionExpiryReminderManager.onAuthStateChanged(value)
        }
        // Each logged-in emission starts a background library sync, and the heartbeat runs in
        // a child launch so the collector is not held up waiting for it.
        if (value is ClientAuthState.Active) {
            model.syncCloudLibraryInBackground(forceFull = false)
            launchScope.launch {
                model.panelClientSessionManager.sendHeartbeat(false)
            }
        }
    }
}
