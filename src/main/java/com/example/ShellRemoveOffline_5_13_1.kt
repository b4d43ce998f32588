/*
 * Track callback bound to one view model: each call passes the track straight to
 * removeOfflineDownload.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

private class ShellRemoveOffline_5_13_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.removeOfflineDownload(track)
}
