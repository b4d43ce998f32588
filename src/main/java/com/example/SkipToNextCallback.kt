/*
 * Adapts skipToNext on the view model into a no-argument callback.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class SkipToNextCallback(
    private val viewModel: UpMusicViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.skipToNext()
    }
}
