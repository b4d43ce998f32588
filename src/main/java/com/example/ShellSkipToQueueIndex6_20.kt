/*
 * Builds a callback that passes its index unchanged, with no range check, to skipToQueueIndex.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellSkipToQueueIndex6_20(viewModel: UpMusicViewModel): (Int) -> Unit = { index ->
            viewModel.skipToQueueIndex(index)

}
