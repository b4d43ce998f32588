/*
 * Exposes the view model's loadNextLiveRadiosPage as a no-argument function object.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class LoadNextLiveRadiosPageCallback(
    private val viewModel: UpMusicViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.loadNextLiveRadiosPage()
    }
}
