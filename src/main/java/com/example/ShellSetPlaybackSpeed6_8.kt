/*
 * Builds a callback that passes its Float argument unchanged to setPlaybackSpeed.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellSetPlaybackSpeed6_8(viewModel: UpMusicViewModel): (Float) -> Unit = {
            viewModel.setPlaybackSpeed(it)

}
