/*
 * Hosts the Compose UI and passes a "renew plans" request from the launching intent into it.
 * captureRenewIntent reads the intent given to onCreate or onNewIntent into two Compose state
 * holders. UpMusicRoot receives their values, and its onPendingNotificationHandled callback clears
 * both, so each request is handled once. The view model is built through its factory from the
 * application's container.
 *
 * Defines the reusable inner content of the panel dialog's update, retry, optional-update and
 * later buttons as RowScope composable lambdas. Each one resolves its label from string resources
 * at composition time, so the text follows the current locale.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.UpMusicTheme
import com.example.ui.theme.coolMist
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

internal val buttonUpdateContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.panel_update_button),
        fontWeight = FontWeight.Bold
    )
}

/**
 * The icon has a null contentDescription, so accessibility services read only the text label. The
 * 8 dp spacer separates the icon from that label.
 */
internal val buttonRetryContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Refresh, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.panel_retry_button))
}

internal val buttonOptionalUpdateContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.panel_optional_update_button),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Uses coolMist with Medium weight instead of Bold, so this choice looks secondary next to the
 * optional-update button.
 */
internal val buttonLaterContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.panel_optional_update_later),
        color = coolMist,
        fontWeight = FontWeight.Medium
    )
}
