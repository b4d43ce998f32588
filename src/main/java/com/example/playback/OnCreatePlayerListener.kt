/*
 * A player listener that attaches the effects engine to each new audio session and refreshes the
 * service's favorite button whenever the playing item changes.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class OnCreatePlayerListener(
    private val effectsEngine: AudioEffectsEngine,
    private val service: UpMusicPlaybackService,
) : Player.Listener {

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        effectsEngine.attachToAudioSession(audioSessionId)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // mediaId is null when the transition leaves no current item.
        service.refreshFavoriteCustomButton(mediaItem?.mediaId)
    }
}
