/*
 * Passes each nullable genre string straight to the view model's selectLiveRadioGenre, null
 * included.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

class SelectLiveRadioGenreCallback(
    private val viewModel: UpMusicViewModel
) : Function1<String?, Unit> {
    override fun invoke(genre: String?) {
        viewModel.selectLiveRadioGenre(genre)
    }
}
