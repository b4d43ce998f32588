/*
 * Forwards every auth state change to the subscription expiry reminder manager.
 */
package com.example.ui.viewmodel

import com.example.data.panel.ClientAuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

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
    }
}
