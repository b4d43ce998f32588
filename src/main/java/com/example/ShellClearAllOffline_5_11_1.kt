/*
 * Zero-argument callback that calls clearAllOfflineDownloads on the captured view model every time
 * it runs.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellClearAllOffline_5_11_1(
    private val viewModel: UpMusicViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearAllOfflineDownloads()
}
