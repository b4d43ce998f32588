/*
 * Wraps the view model's togglePlayPause as a no-argument function object.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class TogglePlayPauseCallback(
    private val viewModel: UpMusicViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.togglePlayPause()
    }
}
