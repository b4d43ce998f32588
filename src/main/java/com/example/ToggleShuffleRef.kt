/*
 * Zero-argument callback object that switches shuffle through the view model each time it is
 * invoked.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal class ToggleShuffleRef(private val viewModel: UpMusicViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleShuffle()
}
