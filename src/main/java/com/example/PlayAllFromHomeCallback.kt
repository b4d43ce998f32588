/*
 * Packages the view model, context, notification launcher and shared askedNotificationPermission
 * state so that a single Boolean callback can call playAllFromHomeWithPermissionCheck.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.ui.viewmodel.UpMusicViewModel

class PlayAllFromHomeCallback(
    private val viewModel: UpMusicViewModel,
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedNotificationPermission: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    /**
     * The Boolean, named index, is passed last, after the four values captured at construction.
     */
    override fun invoke(index: Boolean) {
        playAllFromHomeWithPermissionCheck(viewModel, context, notificationLauncher, askedNotificationPermission, index)
    }
}
