/*
 * Builds a no-argument callback that calls the view model's skipToPrevious.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellSkipToPrevious6_4(viewModel: UpMusicViewModel): () -> Unit = {
            viewModel.skipToPrevious()

}
