/*
 * Passes each query string it receives straight to the view model's updateLiveRadioQuery.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class UpdateLiveRadioQueryCallback(
    private val viewModel: UpMusicViewModel
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        viewModel.updateLiveRadioQuery(query)
    }
}
