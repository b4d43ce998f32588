/*
 * Carries the view model, context, notification launcher and askedNotificationPermission state
 * into playLiveRadioWithPermissionCheck, together with the chosen PanelLiveRadioItem and an
 * optional queue.
 */
package com.example

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.data.panel.PanelLiveRadioItem
import com.example.ui.viewmodel.UpMusicViewModel

class PlayLiveRadioWithPermissionCheckCallback(
    private val viewModel: UpMusicViewModel,
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedNotificationPermission: MutableState<Boolean>
) : Function2<PanelLiveRadioItem, List<PanelLiveRadioItem>?, Unit> {
    /**
     * The queue may be null, and it is passed through unchanged; no default or empty list is put
     * in its place here.
     */
    override fun invoke(radio: PanelLiveRadioItem, queue: List<PanelLiveRadioItem>?) {
        playLiveRadioWithPermissionCheck(viewModel, context, notificationLauncher, askedNotificationPermission, radio, queue)
    }
}
