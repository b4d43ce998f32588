/*
 * Track callback bound to one view model: each call passes the given track to playNextInQueue.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellPlayNext_5_6_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.playNextInQueue(track)
}
