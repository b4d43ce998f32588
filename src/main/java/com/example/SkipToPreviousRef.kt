/*
 * Zero-argument callback object that asks the view model to skip to the previous track.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal class SkipToPreviousRef(private val viewModel: UpMusicViewModel) : () -> Unit {
    override fun invoke() = viewModel.skipToPrevious()
}
