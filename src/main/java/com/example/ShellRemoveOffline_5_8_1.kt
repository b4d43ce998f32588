/*
 * Removal adapter: each call passes the given track to removeOfflineDownload on the captured view
 * model.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellRemoveOffline_5_8_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.removeOfflineDownload(track)
}
