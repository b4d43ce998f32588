/*
 * Binds one track to a removal callback, giving a click handler that takes no arguments.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class HomeScreenRemoveDownloadClick(
    private val onRemoveDownload: (TrackEntity) -> Unit,
    private val track: TrackEntity,
) : () -> Unit {
    override fun invoke() {
        onRemoveDownload(track)
    }
}
