/*
 * Hands playback between the local ExoPlayer and the CastPlayer as a cast session comes and goes,
 * then points the media session at the new player; both callbacks do nothing once the service is
 * destroyed.
 */
package com.example.playback

import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.offline.OfflineVaultManager

internal class CastSessionListener(
    private val service: UpMusicPlaybackService,
    private val exoPlayer: ExoPlayer,
    private val remotePlayer: CastPlayer,
    private val vaultManager: OfflineVaultManager
) : SessionAvailabilityListener {

    override fun onCastSessionAvailable() {
        if (service.isServiceDestroyed) return
        // The flag is true only when moving from local playback to the cast device.
        service.transferPlayback(exoPlayer, remotePlayer, true, vaultManager)
        service.mediaSession?.player = remotePlayer
    }

    override fun onCastSessionUnavailable() {
        if (service.isServiceDestroyed) return
        service.transferPlayback(remotePlayer, exoPlayer, false, vaultManager)
        service.mediaSession?.player = exoPlayer
    }
}
