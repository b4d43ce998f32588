/*
 * Track callback that passes each track to removeOfflineDownload on the view model captured at
 * construction.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellRemoveOffline_6_9_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.removeOfflineDownload(track)
}
