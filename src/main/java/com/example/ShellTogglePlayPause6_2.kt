/*
 * Builds a no-argument callback that calls the view model's togglePlayPause.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

private fun ShellTogglePlayPause6_2(viewModel: UpMusicViewModel): () -> Unit = {
            viewModel.togglePlayPause()

}
