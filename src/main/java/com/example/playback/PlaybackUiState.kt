/*
 * Immutable snapshot of the player for display: current track, queue and position, play flags,
 * speed, sleep-timer countdown and any radio session; defaults describe an idle player with index
 * -1.
 */
package com.example.playback

import androidx.media3.common.Player
import com.example.data.local.TrackEntity

data class PlaybackUiState(
    val currentTrack: TrackEntity? = null,
    val queue: List<TrackEntity> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val playbackSpeed: Float = 1.0f,
    val sleepTimerRemainingSec: Int? = null,
    val activeRadio: ActiveRadioUiState? = null,
    val activeLiveRadio: ActiveLiveRadioUiState? = null,
) {
    /**
     * True only when a live-radio session exists and reports live; a null session counts as false.
     */
    val isLiveStream: Boolean get() = activeLiveRadio?.isLive == true
}
