/*
 * Builds a no-argument callback that calls the view model's togglePlayPause.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellTogglePlayPause6_2(viewModel: UpMusicViewModel): () -> Unit = {
            viewModel.togglePlayPause()

}
