/*
 * Wraps the view model so a track callback forwards each track it receives to
 * removeOfflineDownload.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellRemoveOffline_4_9_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.removeOfflineDownload(track)
}
