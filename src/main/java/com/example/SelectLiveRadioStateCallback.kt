/*
 * Passes each nullable state string straight to the view model's selectLiveRadioState, null
 * included.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class SelectLiveRadioStateCallback(
    private val viewModel: UpMusicViewModel
) : Function1<String?, Unit> {
    override fun invoke(state: String?) {
        viewModel.selectLiveRadioState(state)
    }
}
