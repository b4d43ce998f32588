/*
 * Turns a play-all action that takes a track list and a shuffle flag into a call to
 * playAllWithPermissionCheck. The view model, context, permission launcher and asked flag are
 * captured once at construction, so every call reuses them.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellPlayAll_5_2_1(
    private val viewModel: UpMusicViewModel,
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedNotificationPermission: MutableState<Boolean>
) : (List<TrackEntity>, Boolean) -> Unit {
    /**
     * The asked flag is passed as the same MutableState object on every call, not as a copy of its
     * current value.
     */
    override fun invoke(tracks: List<TrackEntity>, shuffle: Boolean) =
        playAllWithPermissionCheck(viewModel, context, notificationLauncher, askedNotificationPermission, tracks, shuffle)
}
