/*
 * Builds a no-argument callback that calls the view model's togglePlayPause.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellTogglePlayPause2_2_1(viewModel: UpMusicViewModel): () -> Unit = { viewModel.togglePlayPause() }
