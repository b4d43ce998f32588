/*
 * Adapts skipToPrevious on the view model into a no-argument callback object.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class SkipToPreviousCallback(
    private val viewModel: UpMusicViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.skipToPrevious()
    }
}
