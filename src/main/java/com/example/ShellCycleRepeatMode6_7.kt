/*
 * Builds a no-argument callback that calls the view model's cycleRepeatMode.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellCycleRepeatMode6_7(viewModel: UpMusicViewModel): () -> Unit = {
            viewModel.cycleRepeatMode()

}
