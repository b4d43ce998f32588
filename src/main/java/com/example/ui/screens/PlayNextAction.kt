/*
 * Binds one track to the play-next callback and forwards it whenever invoked.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class PlayNextAction(
    private val onPlayNext: (TrackEntity) -> Unit,
    private val track: TrackEntity
) : () -> Unit {
    override fun invoke() {
        onPlayNext(track)
    }
}
