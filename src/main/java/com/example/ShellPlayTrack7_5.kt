/*
 * Builds a play-track callback that takes a chosen track and its queue and passes them on to
 * playTrackWithPermissionCheck.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

/**
 * The view model, context, notification launcher and asked-permission state are captured once here
 * and passed along again on every call.
 */
internal fun ShellPlayTrack7_5(viewModel: UpMusicViewModel, context: Context, notificationLauncher: ManagedActivityResultLauncher<String, Boolean>, askedNotificationPermissionState: MutableState<Boolean>): (TrackEntity, List<TrackEntity>) -> Unit = { track, queue ->
        playTrackWithPermissionCheck(
            viewModel, context,
            notificationLauncher,
            askedNotificationPermissionState,
            track, queue
        )

}
