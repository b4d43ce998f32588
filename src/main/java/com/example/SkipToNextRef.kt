/*
 * Zero-argument callback object that asks the view model to skip to the next track.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal class SkipToNextRef(private val viewModel: UpMusicViewModel) : () -> Unit {
    override fun invoke() = viewModel.skipToNext()
}
