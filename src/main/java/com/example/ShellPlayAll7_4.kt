/*
 * Builds a play-all callback that takes a track list and a shuffle flag and passes them on to
 * playAllWithPermissionCheck.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

/**
 * The view model, context, notification permission launcher and asked-permission state are
 * captured once here and passed along again on every call.
 */
internal fun ShellPlayAll7_4(viewModel: UpMusicViewModel, context: Context, notificationLauncher: ManagedActivityResultLauncher<String, Boolean>, askedNotificationPermissionState: MutableState<Boolean>): (List<TrackEntity>, Boolean) -> Unit = { tracks, shuffle ->
        playAllWithPermissionCheck(
            viewModel, context,
            notificationLauncher,
            askedNotificationPermissionState,
            tracks, shuffle
        )

}
