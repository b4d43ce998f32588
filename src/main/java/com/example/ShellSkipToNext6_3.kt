/*
 * Builds a no-argument callback that calls the view model's skipToNext.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellSkipToNext6_3(viewModel: UpMusicViewModel): () -> Unit = {
            viewModel.skipToNext()

}
