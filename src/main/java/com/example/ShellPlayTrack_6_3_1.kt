/*
 * Binds a view model, context, notification launcher and asked flag into a play-track callback.
 * Each call sends these, then the chosen track and its queue, to playTrackWithPermissionCheck.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellPlayTrack_6_3_1(
    private val viewModel: UpMusicViewModel,
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedNotificationPermission: MutableState<Boolean>
) : (TrackEntity, List<TrackEntity>) -> Unit {
    /**
     * The launcher's types show that it takes a String input and returns a Boolean result.
     */
    override fun invoke(track: TrackEntity, queue: List<TrackEntity>) =
        playTrackWithPermissionCheck(viewModel, context, notificationLauncher, askedNotificationPermission, track, queue)
}
