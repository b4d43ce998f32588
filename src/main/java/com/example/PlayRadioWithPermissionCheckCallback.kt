/*
 * Bundles the view model, context, notification launcher and askedNotificationPermission state so
 * that a PanelRadioItem callback can call playRadioWithPermissionCheck.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.panel.PanelRadioItem
import com.example.ui.viewmodel.UpMusicViewModel

class PlayRadioWithPermissionCheckCallback(
    private val viewModel: UpMusicViewModel,
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedNotificationPermission: MutableState<Boolean>
) : Function1<PanelRadioItem, Unit> {
    /**
     * The radio item goes last in the argument list, after the four values fixed at construction.
     */
    override fun invoke(radio: PanelRadioItem) {
        playRadioWithPermissionCheck(viewModel, context, notificationLauncher, askedNotificationPermission, radio)
    }
}
