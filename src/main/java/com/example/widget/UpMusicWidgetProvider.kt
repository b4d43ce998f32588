/*
 * Drives a home-screen widget from the app's shared playback controller. On update it draws the
 * live playback state when a track is loaded, and otherwise the persisted snapshot. Button
 * broadcasts are sent to the controller, and when no track is current each button opens the main
 * activity instead. Toggling a favorite runs on a shared IO scope, and goAsync keeps the broadcast
 * alive until the repository call ends.
 */
package com.example.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.example.MainActivity
import com.example.UpMusicApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class UpMusicWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The safe cast gives null when the application is not UpMusicApp, so state is null and
        // the persisted-snapshot branch runs.
        val app = context.applicationContext as? UpMusicApp
        val state = app?.container?.playbackController?.state?.value
        if (state?.currentTrack != null) {
            // Live playback state is available — refresh with the latest data
            UpMusicWidgetUpdater.updateFromPlaybackState(context, state)
        } else {
            // No active playback — use persisted snapshot
            UpMusicWidgetUpdater.updateFromPersistedSnapshot(context, appWidgetIds)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first lets the base provider dispatch standard widget broadcasts, such as
        // updates to onUpdate; unknown actions then fall through the when below.
        super.onReceive(context, intent)
        val action = intent.action ?: return

        val app = context.applicationContext as? UpMusicApp ?: return
        val container = app.container
        val playbackController = container.playbackController

        when (action) {
            ACTION_TOGGLE_PLAY_PAUSE -> {
                if (playbackController.state.value.currentTrack == null) {
                    launchMainApp(context)
                    return
                }
                playbackController.togglePlayPause()
            }
            ACTION_SKIP_PREVIOUS -> {
                if (playbackController.state.value.currentTrack == null) {
                    launchMainApp(context)
                    return
                }
                playbackController.skipToPrevious()
            }
            ACTION_SKIP_NEXT -> {
                if (playbackController.state.value.currentTrack == null) {
                    launchMainApp(context)
                    return
                }
                playbackController.skipToNext()
            }
            ACTION_TOGGLE_FAVORITE -> {
                // The track is captured here, so the coroutine toggles the track that was current
                // when the button was tapped, even if playback moves on.
                val currentTrack = playbackController.state.value.currentTrack ?: run {
                    launchMainApp(context)
                    return
                }
                // goAsync lets onReceive return while the coroutine runs, and finish in the
                // finally block releases it even when toggleFavorite throws.
                val pendingResult = goAsync()
                widgetScope.launch {
                    try {
                        container.musicRepository.toggleFavorite(currentTrack.id, currentTrack.isFavorite)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    private fun launchMainApp(context: Context) {
        val intent = Intent(context, com.example.MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context, and SINGLE_TOP
            // reuses the activity if it is already on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        try {
            context.startActivity(intent)
        } catch (_: Throwable) {
            // Ignore failures to start the activity
        }
    }

    /**
     * SupervisorJob stops one failed favorite toggle from cancelling the shared scope for later
     * toggles.
     */
    companion object {
        /**
         * onReceive routes only intents whose action equals one of these strings and ignores all
         * other actions.
         */
        const val ACTION_TOGGLE_PLAY_PAUSE = "com.example.widget.ACTION_TOGGLE_PLAY_PAUSE"
        const val ACTION_SKIP_PREVIOUS = "com.example.widget.ACTION_SKIP_PREVIOUS"
        const val ACTION_SKIP_NEXT = "com.example.widget.ACTION_SKIP_NEXT"
        const val ACTION_TOGGLE_FAVORITE = "com.example.widget.ACTION_TOGGLE_FAVORITE"

        // Process-wide scope backing the goAsync() pending result work.
        private val widgetScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
