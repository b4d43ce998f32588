/*
 * Builds a callback that passes its Long argument unchanged to the view model's seekTo.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellSeekTo6_5(viewModel: UpMusicViewModel): (Long) -> Unit = {
            viewModel.seekTo(it)

}
