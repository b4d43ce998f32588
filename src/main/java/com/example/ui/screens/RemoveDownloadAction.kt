/*
 * Binds one track to the remove-download handler as a no-argument callback.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class RemoveDownloadAction(
    private val onRemoveDownload: (TrackEntity) -> Unit,
    private val track: TrackEntity
): () -> Unit {
    override fun invoke() {
        onRemoveDownload.invoke(track)
    }
}
