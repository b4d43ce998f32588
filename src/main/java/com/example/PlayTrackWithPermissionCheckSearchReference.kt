/*
 * Wraps playTrackWithPermissionCheck as a track-and-queue callback, capturing the view model,
 * context, notification launcher and asked flag once.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

/**
 * The MutableState holder itself is captured, not its current value, so every call shares that one
 * holder.
 */
internal fun PlayTrackWithPermissionCheckSearchReference(
    viewModel: UpMusicViewModel,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    askedNotificationPermission: MutableState<Boolean>
): (TrackEntity, List<TrackEntity>) -> Unit = { selectedTrack, queue ->
    playTrackWithPermissionCheck(
        viewModel,
        context,
        notificationLauncher,
        askedNotificationPermission,
        selectedTrack,
        queue
    )
}
