/*
 * Zero-argument callback object that toggles play and pause through the view model.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal class TogglePlayPauseRef(private val viewModel: UpMusicViewModel) : () -> Unit {
    override fun invoke() = viewModel.togglePlayPause()
}
