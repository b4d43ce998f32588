/*
 * Hosts the Compose UI and passes a "renew plans" request from the launching intent into it.
 * captureRenewIntent reads the intent given to onCreate or onNewIntent into two Compose state
 * holders. UpMusicRoot receives their values, and its onPendingNotificationHandled callback clears
 * both, so each request is handled once. The view model is built through its factory from the
 * application's container.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.UpMusicTheme
import com.example.ui.viewmodel.UpMusicViewModel

/**
 * MainActivity is the entry point of the application.
 * It uses Jetpack Compose for the user interface.
 */
class MainActivity : ComponentActivity() {
    private val pendingNotificationRenewCode = mutableStateOf<String?>(null)
    /**
     * Kept apart from the code because a renew request can arrive without an activation code,
     * leaving the code null while this is true.
     */
    private val hasPendingNotificationRenew = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge layout with dark system bar styles
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
        // Runs before setContent so the first composition already sees a renew request carried by
        // the launch intent.
        captureRenewIntent(intent)
        val appContainer = (application as UpMusicApp).container
        
        setContent {
            // Wrap the app with the custom theme
            UpMusicTheme(darkTheme = false) {
                // Initialize the ViewModel at the top level
                val viewModel: UpMusicViewModel = viewModel(
                    factory = UpMusicViewModel.Factory(
                        repository = appContainer.musicRepository,
                        playbackController = appContainer.playbackController,
                        panelClientSessionManager = appContainer.panelClientSessionManager,
                        subscriptionExpiryReminderManager = appContainer.subscriptionExpiryReminderManager,
                        audioEffectsEngine = appContainer.audioEffectsEngine,
                        listeningStatsStore = appContainer.listeningStatsStore,
                        castCoordinator = appContainer.castCoordinator,
                        gestureControlEngine = appContainer.gestureControlEngine,
                        searchHistoryStore = appContainer.searchHistoryStore
                    )
                )
                
                // Start the root composable
                UpMusicRoot(
                    viewModel = viewModel,
                    hasPendingNotificationRenew = hasPendingNotificationRenew.value,
                    pendingNotificationCode = pendingNotificationRenewCode.value,
                    onPendingNotificationHandled = {
                        hasPendingNotificationRenew.value = false
                        pendingNotificationRenewCode.value = null
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one rather than the
        // original launch intent.
        setIntent(intent)
        // Writing the state values recomposes UpMusicRoot with the new request, even while the
        // activity is already showing.
        captureRenewIntent(intent)
    }

    private fun captureRenewIntent(sourceIntent: Intent?) {
        val intent = sourceIntent ?: return
        // A missing extra reads as false, so ordinary launches change no state.
        if (!intent.getBooleanExtra("com.example.extra.OPEN_RENEW_PLANS", false)) {
            return
        }
        // getStringExtra gives null when the code extra is absent.
        pendingNotificationRenewCode.value = intent.getStringExtra("com.example.extra.ACTIVATION_CODE")
        hasPendingNotificationRenew.value = true
        // Clear the flag once it has been consumed.
        intent.removeExtra("com.example.extra.OPEN_RENEW_PLANS")
    }
}
