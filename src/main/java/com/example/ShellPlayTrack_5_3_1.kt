/*
 * Turns a play action that takes one track and its queue into a call to
 * playTrackWithPermissionCheck. The captured view model, context, launcher and asked flag come
 * first, and the two call arguments follow them.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellPlayTrack_5_3_1(
    private val viewModel: UpMusicViewModel,
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedNotificationPermission: MutableState<Boolean>
) : (TrackEntity, List<TrackEntity>) -> Unit {
    /**
     * The track goes before the queue, in the same order as this function type's first and second
     * parameters.
     */
    override fun invoke(track: TrackEntity, queue: List<TrackEntity>) =
        playTrackWithPermissionCheck(viewModel, context, notificationLauncher, askedNotificationPermission, track, queue)
}
