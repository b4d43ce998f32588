/*
 * Exposes the view model's refreshLiveRadiosDirectory as a no-argument function object for
 * callers.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class RefreshLiveRadiosDirectoryCallback(
    private val viewModel: UpMusicViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshLiveRadiosDirectory()
    }
}
