/*
 * Crossfades between consecutive queue items of a caller-supplied ExoPlayer. It plays the tail of
 * the current track on a second, lazily built player while the main player moves on to the next
 * item. A main-thread coroutine polls the main player and uses the pure companion checks to decide
 * when to pre-load the current item on the second deck and when to start a fade. A fade runs as
 * one job: if a ready, matching pre-load exists, both decks overlap with equal-power gains;
 * otherwise the main player fades out, skips and fades back in. Seeks, skips, pauses and end of
 * playback cancel a running fade and restore full volume, and release() stops polling and frees
 * the second player.
 */
package com.example.playback

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The caller owns primaryPlayer; mediaSourceFactory and audioAttributes are reused to build the
 * second deck, so it resolves media the same way.
 */
@OptIn(UnstableApi::class)
class CrossfadeController(
    private val context: Context,
    private val primaryPlayer: ExoPlayer,
    private val mediaSourceFactory: MediaSource.Factory,
    private val audioAttributes: AudioAttributes
) {

    /**
     * Pure decision helpers that read no instance state; evaluateCrossfadeWindow feeds them a
     * snapshot of the main player.
     */
    companion object {
        /** Fixed overlap duration between consecutive tracks. */
        const val FIXED_CROSSFADE_SEC = 3

        /**
         * Pre-loading opens once remaining time is at most the fade plus this lead, e.g. 3000 +
         * 7000 = 10000 ms.
         */
        private const val PREWARM_LEAD_MS = 7000L
        private const val FADE_STEP_MS = 33L                         // ~30 fps fade updates
        private const val TRIGGER_MIN_REMAINING_MS = 300L           // min remaining ms to start crossfade
        /**
         * Serves both as the allowed drift between the decks before a resync seek and as the
         * margin that ends the pre-load window just before the trigger window.
         */
        private const val SYNC_TOLERANCE_MS = 250L
        private const val POLL_ACTIVE_MS = 100L
        private const val POLL_IDLE_MS = 350L
        private const val MIN_TRACK_HEADROOM_MS = 4000L // extra track length beyond twice the fade required for eligibility
        /**
         * Floor for any fade length, so a trigger near the end still gets an audible ramp instead
         * of a near-instant cut.
         */
        private const val MIN_EFFECTIVE_FADE_MS = 500L
        /**
         * Caps how long a fade waits for the next item to leave buffering; in 33 ms steps, at most
         * 61 waits (2013 ms).
         */
        private const val MAX_INCOMING_BUFFER_WAIT_MS = 2000L

        /**
         * Equal-power crossfade gain pair.
         *
         * progress=0.0 → outgoing=1.0, incoming=0.0 (fully outgoing)
         * progress=1.0 → outgoing=0.0, incoming=1.0 (fully incoming)
         * progress=0.5 → both ≈ 0.707 (the −3 dB equal-power point that keeps perceived
         *                loudness constant)
         *
         * Math: outgoing = cos(p * π/2), incoming = sin(p * π/2)
         * Invariant: outgoing² + incoming² = 1.0
         */
        internal fun computeEqualPowerGains(progress: Float): Pair<Float, Float> {
            // Clamping first means out-of-range progress, such as an overshoot from elapsed time,
            // gives the end gains; e.g. 0.25 gives about 0.924 outgoing and 0.383 incoming.
            val p = progress.coerceIn(0f, 1f)
            val angle = p * (Math.PI / 2.0)
            // The extra clamps keep both values within the 0..1 range that player volume accepts.
            return cos(angle).toFloat().coerceIn(0f, 1f) to
                sin(angle).toFloat().coerceIn(0f, 1f)
        }

        /**
         * Returns true when conditions are met to pre-buffer the outgoing track on deck B.
         * Prewarm begins [PREWARM_LEAD_MS] before the crossfade trigger point.
         */
        internal fun shouldPrewarmOutgoing(
            crossfadeEnabled: Boolean = true,
            crossfadeSec: Int = FIXED_CROSSFADE_SEC,
            isPlaying: Boolean,
            hasNextItem: Boolean,
            repeatMode: Int,
            durationMs: Long,
            positionMs: Long
        ): Boolean {
            // With the default 3 s fade, tracks shorter than 10000 ms are never pre-loaded or
            // crossfaded.
            if (!isTrackEligibleForCrossfade(crossfadeEnabled, crossfadeSec, isPlaying, hasNextItem, repeatMode, durationMs)) return false
            val effectiveFadeMs = crossfadeSec * 1000L
            val remainingMs = durationMs - positionMs
            // Example: duration 180000 and position 176800 leave 3200 ms, which is not above 3250,
            // so no pre-load happens this close to the trigger.
            if (remainingMs <= SYNC_TOLERANCE_MS + effectiveFadeMs) return false
            // Example: position 172000 leaves 8000 ms, inside (3250, 10000], so pre-loading is
            // requested.
            return remainingMs <= effectiveFadeMs + PREWARM_LEAD_MS
        }

        /** Returns true when the crossfade handoff should be initiated. */
        internal fun shouldTriggerCrossfade(
            crossfadeEnabled: Boolean = true,
            crossfadeSec: Int = FIXED_CROSSFADE_SEC,
            isPlaying: Boolean,
            hasNextItem: Boolean,
            repeatMode: Int,
            durationMs: Long,
            positionMs: Long
        ): Boolean {
            // Uses the same eligibility rules as the pre-load check, so a track never triggers a
            // fade it could not have pre-loaded for.
            if (!isTrackEligibleForCrossfade(crossfadeEnabled, crossfadeSec, isPlaying, hasNextItem, repeatMode, durationMs)) return false
            val effectiveFadeMs = crossfadeSec * 1000L
            val remainingMs = durationMs - positionMs
            // Fires while 300 to 3000 ms remain; below 300 ms the track is left to end on its own.
            return remainingMs in TRIGGER_MIN_REMAINING_MS..effectiveFadeMs
        }

        /**
         * Returns true only when basic continuity conditions are satisfied.
         * Also requires the track to be long enough for a meaningful crossfade overlap.
         */
        internal fun isTrackEligibleForCrossfade(
            crossfadeEnabled: Boolean = true,
            crossfadeSec: Int = FIXED_CROSSFADE_SEC,
            isPlaying: Boolean,
            hasNextItem: Boolean,
            repeatMode: Int,
            durationMs: Long
        ): Boolean =
            crossfadeEnabled &&
                crossfadeSec > 0 &&
                isPlaying &&
                hasNextItem &&
                repeatMode != Player.REPEAT_MODE_ONE &&
                durationMs >= crossfadeSec * 2000L + MIN_TRACK_HEADROOM_MS
    }

    /**
     * Every coroutine here runs on the main thread, so the listener, the poll loop and the fade
     * job never touch these fields concurrently.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Built only on the first pre-load and kept between fades; stopOutgoingDeck empties it, and
     * only releaseOutgoingPlayer frees it.
     */
    private var outgoingPlayer: ExoPlayer? = null
    private var fadeJob: Job? = null
    private var monitorJob: Job? = null
    /**
     * Key of the item currently loaded on the second deck; startCrossfade overlaps only when it
     * matches the triggering track.
     */
    private var prewarmedKey: String? = null
    /**
     * Set when a fade starts, so each track (by key) triggers at most one fade even though polling
     * continues through the window.
     */
    private var lastCrossfadedKey: String? = null
    /**
     * True only while this class itself skips the main player to the next item, so its own
     * listener does not treat that skip as an outside change.
     */
    private var internalTransitionInProgress = false

    private val primaryListener = object : Player.Listener {
        // An outside item change invalidates both keys and any running fade; the controller's own
        // skip must not cancel the fade it is performing.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (!internalTransitionInProgress) {
                cancelActiveCrossfade()
                resetTracking()
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Ignored during the internal skip; otherwise the skip discontinuity would cancel the
            // running fade.
            if (internalTransitionInProgress) return
            when (reason) {
                Player.DISCONTINUITY_REASON_SEEK,
                Player.DISCONTINUITY_REASON_SKIP,
                Player.DISCONTINUITY_REASON_REMOVE -> {
                    cancelActiveCrossfade()
                    // Clearing both keys lets the same track pre-load and crossfade again, for
                    // example after seeking back before its end.
                    prewarmedKey = null
                    lastCrossfadedKey = null
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Stopping or reaching the end leaves nothing to fade into, so all state is cleared.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                cancelActiveCrossfade()
                resetTracking()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // A pause cancels the fade outright instead of freezing it at partial volumes.
            if (!playWhenReady) {
                cancelActiveCrossfade()
                prewarmedKey = null
            }
        }
    }

    /**
     * Polling starts at construction and continues until release() cancels it.
     */
    init {
        primaryPlayer.addListener(primaryListener)
        monitorJob = scope.launch {
            while (isActive) {
                // Evaluation is skipped while a fade job runs, since the main player's item and
                // position are then changing under the fade.
                if (fadeJob?.isActive != true) {
                    evaluateCrossfadeWindow(FIXED_CROSSFADE_SEC)
                }
                // Polls every 100 ms while playing and every 350 ms otherwise, where the
                // eligibility checks fail anyway.
                delay(if (primaryPlayer.isPlaying) POLL_ACTIVE_MS else POLL_IDLE_MS)
            }
        }
    }

    private fun evaluateCrossfadeWindow(crossfadeSec: Int) {
        val mediaItem = primaryPlayer.currentMediaItem ?: return
        val durationMs = primaryPlayer.duration
        // Without a known positive duration, remaining time cannot be computed, so nothing is
        // decided this round.
        if (durationMs == C.TIME_UNSET || durationMs <= 0L) return

        // Clamped so a negative position cannot inflate the remaining time.
        val positionMs = primaryPlayer.currentPosition.coerceAtLeast(0L)
        val isPlaying = primaryPlayer.isPlaying
        val hasNextItem = primaryPlayer.hasNextMediaItem()
        val repeatMode = primaryPlayer.repeatMode
        // Each decision below is made at most once per key.
        val currentKey = buildTrackKey(primaryPlayer.currentMediaItemIndex, mediaItem)

        if (shouldPrewarmOutgoing(true, crossfadeSec, isPlaying, hasNextItem, repeatMode, durationMs, positionMs) &&
            prewarmedKey != currentKey
        ) {
            prewarmOutgoingTrack(mediaItem, currentKey, durationMs, crossfadeSec * 1000L)
        }

        if (shouldTriggerCrossfade(true, crossfadeSec, isPlaying, hasNextItem, repeatMode, durationMs, positionMs) &&
            lastCrossfadedKey != currentKey
        ) {
            // Recorded before the job starts, so the track cannot trigger twice even if the fade
            // ends before it does.
            lastCrossfadedKey = currentKey
            // Example: 2900 ms remaining gives a 2900 ms fade; 400 ms remaining gives 500 because
            // of the floor.
            val effectiveFade = minOf(
                crossfadeSec * 1000L,
                (durationMs - positionMs).coerceAtLeast(MIN_EFFECTIVE_FADE_MS)
            )
            startCrossfade(currentKey, positionMs, effectiveFade)
        }
    }

    private fun ensureOutgoingPlayer(): ExoPlayer {
        // Reused when it already exists, so only one second deck is ever alive.
        outgoingPlayer?.let { return it }

        // Min buffer 6 s, max 18 s, 0.5 s needed to start and 1 s after a rebuffer, which keeps
        // the pre-load small and quick to become ready.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(6_000, 18_000, 500, 1_000)
            .build()

        // Passing false with the attributes leaves audio focus to the main player, and noisy-audio
        // handling is also left off on this deck.
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, false)
            .setHandleAudioBecomingNoisy(false)
            .build()

        // The deck only plays one track tail, so repeat and shuffle are turned off.
        player.repeatMode = Player.REPEAT_MODE_OFF
        player.shuffleModeEnabled = false
        outgoingPlayer = player
        return player
    }

    private fun prewarmOutgoingTrack(
        mediaItem: MediaItem,
        trackKey: String,
        durationMs: Long,
        crossfadeMs: Long
    ) {
        val deck = ensureOutgoingPlayer()
        // Loads at the start of the fade window, e.g. 180000 − 3000 = 177000 ms; the trigger later
        // resyncs to the exact position.
        val prewarmStartMs = (durationMs - crossfadeMs).coerceAtLeast(0L)
        // On any failure the key is cleared, so the next poll still in the pre-load window tries
        // again.
        runCatching {
            deck.stop()
            deck.clearMediaItems()
            // The deck buffers without playing and at full volume, ready for startCrossfade to
            // play it.
            deck.volume = 1f
            deck.playWhenReady = false
            deck.setMediaItem(mediaItem, prewarmStartMs)
            deck.prepare()
            prewarmedKey = trackKey
        }.onFailure { prewarmedKey = null }
    }

    private fun startCrossfade(trackKey: String, outgoingPositionMs: Long, crossfadeMs: Long) {
        // Only one fade job may run; a previous one is cancelled first.
        fadeJob?.cancel()

        val outgoingDeck = outgoingPlayer
        // Overlap needs a pre-load of this very track that has reached READY; otherwise the
        // single-deck fade is used.
        val canOverlap = outgoingDeck != null &&
            prewarmedKey == trackKey &&
            outgoingDeck.playbackState == Player.STATE_READY

        fadeJob = scope.launch {
            var failed = false
            try {
                when {
                    canOverlap && outgoingDeck != null ->
                        runDualDeckOverlap(outgoingDeck, outgoingPositionMs, crossfadeMs)
                    else ->
                        runSingleDeckSmoothFade(crossfadeMs)
                }
            } catch (t: Throwable) {
                // Cancellation arrives here as a throwable too, so a cancelled or failed fade
                // stops the deck, restores volume and clears the pre-load key before rethrowing.
                failed = true
                throw t
            } finally {
                if (failed) {
                    stopOutgoingDeck()
                    primaryPlayer.volume = 1f
                    prewarmedKey = null
                }
            }

            // Reached only on normal completion, so the same cleanup runs exactly once in either
            // outcome.
            stopOutgoingDeck()
            primaryPlayer.volume = 1f
            prewarmedKey = null
        }
    }

    /**
     * Dual-deck equal-power overlap:
     *  - Outgoing deck plays the ending of the current track while the primary player advances.
     *  - The primary player waits up to [MAX_INCOMING_BUFFER_WAIT_MS] for buffering, then fades in complementarily.
     *  - outgoing² + incoming² = 1.0 at every step — never boosts total energy.
     */
    private suspend fun runDualDeckOverlap(
        outgoingDeck: ExoPlayer,
        outgoingPositionMs: Long,
        crossfadeMs: Long
    ) {
        // Sync outgoing deck to the requested position.
        if (abs(outgoingDeck.currentPosition - outgoingPositionMs) > SYNC_TOLERANCE_MS) {
            // Seeks only when drift exceeds 250 ms; smaller offsets are left alone.
            outgoingDeck.seekTo(outgoingPositionMs)
        }
        // Copying speed and pitch keeps the two decks in step during the overlap.
        outgoingDeck.playbackParameters = primaryPlayer.playbackParameters
        outgoingDeck.volume = 1f
        outgoingDeck.play()

        // Mute the primary player while it advances to the next item; restored on cleanup.
        primaryPlayer.volume = 0f
        // The flag is set only around the skip, so listener callbacks raised by this seek do not
        // cancel the running fade.
        internalTransitionInProgress = true
        try {
            if (primaryPlayer.hasNextMediaItem()) {
                primaryPlayer.seekToNextMediaItem()
                primaryPlayer.playWhenReady = true
            }
        } finally {
            internalTransitionInProgress = false
        }

        // Wait for incoming track to buffer before fading.
        var bufferedWaitMs = 0L
        // Ends early if playback is paused, the job is cancelled, or the next item leaves
        // buffering.
        while (coroutineContext.isActive && primaryPlayer.playWhenReady &&
            primaryPlayer.playbackState == Player.STATE_BUFFERING &&
            bufferedWaitMs < MAX_INCOMING_BUFFER_WAIT_MS
        ) {
            delay(FADE_STEP_MS)
            bufferedWaitMs += FADE_STEP_MS
        }
        // If paused meanwhile, the job just ends; the cleanup after the job then stops the deck
        // and restores full volume.
        if (!primaryPlayer.playWhenReady) return

        // Compute fade duration: never exceed the actual remaining outgoing time.
        val remainingOutgoingMs = if (outgoingDeck.duration != C.TIME_UNSET && outgoingDeck.duration > 0L) {
            (outgoingDeck.duration - outgoingDeck.currentPosition).coerceAtLeast(MIN_EFFECTIVE_FADE_MS)
        } else {
            crossfadeMs
        }
        // Example: a 3000 ms request with 2500 ms left on the second deck fades over 2500 ms.
        val effectiveFadeMs = minOf(crossfadeMs, remainingOutgoingMs).coerceAtLeast(MIN_EFFECTIVE_FADE_MS)

        val fadeStartMs = System.currentTimeMillis()
        while (coroutineContext.isActive && primaryPlayer.playWhenReady) {
            // Progress comes from wall-clock time, not step count, so late or slow steps shorten
            // the remaining ramp instead of lengthening the fade.
            val elapsed = (System.currentTimeMillis() - fadeStartMs).coerceAtLeast(0L)
            val progress = (elapsed.toFloat() / effectiveFadeMs).coerceIn(0f, 1f)
            val (outVol, inVol) = computeEqualPowerGains(progress)
            outgoingDeck.volume = outVol
            primaryPlayer.volume = inVol
            // The final gains (0 and 1) are written before leaving the loop.
            if (progress >= 1f) break
            delay(FADE_STEP_MS)
        }
    }

    /**
     * Single-deck fallback: fades the primary player down, advances to next track,
     * then fades back in. Still equal-power gains throughout — no full-volume flash.
     */
    private suspend fun runSingleDeckSmoothFade(crossfadeMs: Long) {
        // Fade the current track out, finishing 120 ms short of the full fade time.
        val holdBackMs = 120L
        // Example: 3000 gives 2880 ms; a 500 ms fade gives 380, raised to the 400 ms floor.
        val outFadeMs = (crossfadeMs - holdBackMs).coerceIn(400L, crossfadeMs)
        val outStartMs = System.currentTimeMillis()
        while (coroutineContext.isActive) {
            // A pause ends the whole fallback, before the skip happens.
            if (!primaryPlayer.playWhenReady) return
            val elapsed = (System.currentTimeMillis() - outStartMs).coerceAtLeast(0L)
            val progress = (elapsed.toFloat() / outFadeMs).coerceIn(0f, 1f)
            val (outVol, _) = computeEqualPowerGains(progress)
            primaryPlayer.volume = outVol
            if (progress >= 1f) break
            delay(FADE_STEP_MS)
        }

        // Advance to next item.
        internalTransitionInProgress = true
        try {
            if (primaryPlayer.hasNextMediaItem()) {
                primaryPlayer.seekToNextMediaItem()
                primaryPlayer.playWhenReady = true
            }
        } finally {
            internalTransitionInProgress = false
        }

        // Brief buffering wait before ramping volume back up.
        var bufferedWaitMs = 0L
        while (coroutineContext.isActive && primaryPlayer.playWhenReady &&
            primaryPlayer.playbackState == Player.STATE_BUFFERING &&
            bufferedWaitMs < MAX_INCOMING_BUFFER_WAIT_MS
        ) {
            delay(FADE_STEP_MS)
            bufferedWaitMs += FADE_STEP_MS
        }

        // Fade back in.
        val inFadeMs = minOf(crossfadeMs / 2L, 1_500L).coerceAtLeast(400L)
        val inStartMs = System.currentTimeMillis()
        while (coroutineContext.isActive && primaryPlayer.playWhenReady) {
            val elapsed = (System.currentTimeMillis() - inStartMs).coerceAtLeast(0L)
            val progress = (elapsed.toFloat() / inFadeMs).coerceIn(0f, 1f)
            val (_, inVol) = computeEqualPowerGains(progress)
            primaryPlayer.volume = inVol
            if (progress >= 1f) break
            delay(FADE_STEP_MS)
        }
    }

    /**
     * Called from listener callbacks; leaves both keys unchanged, and callers clear them as
     * needed.
     */
    private fun cancelActiveCrossfade() {
        fadeJob?.cancel()
        fadeJob = null
        stopOutgoingDeck()
        primaryPlayer.volume = 1f
    }

    /**
     * Errors from the deck are swallowed so cleanup always reaches the volume reset that follows
     * it.
     */
    private fun stopOutgoingDeck() {
        outgoingPlayer?.let { deck ->
            runCatching {
                deck.stop()
                deck.clearMediaItems()
                deck.volume = 1f
            }
        }
    }

    private fun releaseOutgoingPlayer() {
        outgoingPlayer?.let { deck ->
            runCatching { deck.stop(); deck.release() }
        }
        outgoingPlayer = null
    }

    private fun resetTracking() {
        prewarmedKey = null
        lastCrossfadedKey = null
    }

    /**
     * The queue index is part of the key, so the same media repeated at another queue position
     * counts as a different track.
     */
    private fun buildTrackKey(index: Int, mediaItem: MediaItem): String {
        val uri = mediaItem.localConfiguration?.uri?.toString() ?: ""
        return "$index|${mediaItem.mediaId}|$uri"
    }

    /**
     * The listener is removed first, so no callback runs during teardown; after scope.cancel the
     * instance cannot schedule work again.
     */
    fun release() {
        primaryPlayer.removeListener(primaryListener)
        fadeJob?.cancel()
        monitorJob?.cancel()
        releaseOutgoingPlayer()
        primaryPlayer.volume = 1f
        scope.cancel()
    }
}
