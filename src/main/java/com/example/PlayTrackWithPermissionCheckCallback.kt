/*
 * Holds the view model, context, notification launcher and askedNotificationPermission state, and
 * hands them, together with a track and its queue, to playTrackWithPermissionCheck.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

class PlayTrackWithPermissionCheckCallback(
    private val viewModel: UpMusicViewModel,
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedNotificationPermission: MutableState<Boolean>
) : Function2<TrackEntity, List<TrackEntity>, Unit> {
    /**
     * Every call passes the same captured MutableState instance, so a value written to it is seen
     * by later calls.
     */
    override fun invoke(track: TrackEntity, queue: List<TrackEntity>) {
        playTrackWithPermissionCheck(viewModel, context, notificationLauncher, askedNotificationPermission, track, queue)
    }
}
