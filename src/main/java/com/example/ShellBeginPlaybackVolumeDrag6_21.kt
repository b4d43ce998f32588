/*
 * Builds a no-argument callback that calls the view model's beginPlaybackVolumeDrag.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellBeginPlaybackVolumeDrag6_21(viewModel: UpMusicViewModel): () -> Unit = {
            viewModel.beginPlaybackVolumeDrag()

}
