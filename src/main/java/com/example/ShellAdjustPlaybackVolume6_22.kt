/*
 * Builds a callback that passes a Float delta to adjustPlaybackVolume and returns its Int result.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellAdjustPlaybackVolume6_22(viewModel: UpMusicViewModel): (Float) -> Int = { delta ->
            viewModel.adjustPlaybackVolume(delta)

}
