/*
 * Exposes the view model's ensureLiveRadiosLoaded as a no-argument function object.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class EnsureLiveRadiosLoadedCallback(
    private val viewModel: UpMusicViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.ensureLiveRadiosLoaded()
    }
}
