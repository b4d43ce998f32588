/*
 * Turns accelerometer samples into gesture events, keeping all timing state between calls, so
 * samples must arrive in time order. Flip is checked first; a flip event returns at once and
 * blocks shakes for a short window. Shake compares total acceleration in g with the caller's
 * threshold, firing on one strong jolt or two peaks close together, then applies a cooldown. reset
 * clears everything, while clearFlipPauseState drops only a pending flip pause.
 */
package com.example.playback

import kotlin.math.sqrt

/**
 * Detecção de gestos com o aparelho (usuário mexendo, não vibração da música).
 *
 * - **Sacudida**: só pula para a próxima quando o movimento não veio logo após uma virada
 *   e exige pico forte + segundo pico rápido OU impacto muito acima do limiar.
 * - **Virar**: de vertical para face para baixo e ficar assim → pausa; face para cima de novo → retoma.
 */
class ShakeAndFlipDetector {

    /**
     * Starts far in the past so the first shake or flip is never blocked by a timing window; zero
     * in the other timestamps means unset.
     */
    private var lastShakeTriggerMs: Long = -10_000L
    private var firstPeakMs: Long = 0L

    private var lastFlipTransitionMs: Long = -10_000L
    /**
     * Set when the device is seen upright or face up; a pause fires only from the armed state, so
     * lying face down from the start never pauses.
     */
    private var armedFaceUp: Boolean = false
    private var faceDownStartMs: Long = 0L
    private var faceUpResumeStartMs: Long = 0L
    private var pausedByFlip: Boolean = false

    fun reset() {
        lastShakeTriggerMs = -10_000L
        firstPeakMs = 0L
        lastFlipTransitionMs = -10_000L
        armedFaceUp = false
        faceDownStartMs = 0L
        faceUpResumeStartMs = 0L
        pausedByFlip = false
    }

    /**
     * Leaves paused mode without FLIP_RESUME; since a pause disarms, another flip pause first
     * needs the device upright again.
     */
    fun clearFlipPauseState() {
        pausedByFlip = false
        faceDownStartMs = 0L
        faceUpResumeStartMs = 0L
    }

    fun processAccelerometerSample(
        ax: Float,
        ay: Float,
        az: Float,
        nowMs: Long,
        shakeEnabled: Boolean,
        shakeThresholdG: Float,
        flipEnabled: Boolean,
    ): SensorGestureEvent? {
        if (flipEnabled) {
            evaluateFlip(az, nowMs)?.let { event ->
                lastFlipTransitionMs = nowMs
                // The flip motion must not complete a pending double-peak shake.
                firstPeakMs = 0L
                return event
            }
        } else {
            // All flip state is dropped so enabling flip later starts disarmed and unpaused.
            armedFaceUp = false
            faceDownStartMs = 0L
            faceUpResumeStartMs = 0L
            pausedByFlip = false
        }

        if (!shakeEnabled) return null
        // Example: a flip event at 1000 ms blocks shakes until 1650 ms.
        if (nowMs - lastFlipTransitionMs < FLIP_SUPPRESS_SHAKE_MS) return null

        // Magnitude includes gravity, so a still device reads about 1 g, below every preset
        // threshold.
        val magnitude = sqrt((ax * ax) + (ay * ay) + (az * az))
        val gForce = magnitude / GRAVITY_EARTH
        // Below threshold or in cooldown: only a first peak older than 480 ms is expired.
        if (gForce < shakeThresholdG || nowMs - lastShakeTriggerMs < SHAKE_COOLDOWN_MS) {
            if (firstPeakMs > 0L && nowMs - firstPeakMs > DOUBLE_PEAK_MAX_MS) {
                firstPeakMs = 0L
            }
            return null
        }

        // With threshold 2.3, a 2.95 g reading fires at once; a 2.5 g reading needs a second peak
        // 65 to 480 ms after the first.
        val strongJolt = gForce >= (shakeThresholdG + STRONG_JOLT_BONUS_G)
        val secondPeakOk = firstPeakMs > 0L &&
            (nowMs - firstPeakMs) in DOUBLE_PEAK_MIN_MS..DOUBLE_PEAK_MAX_MS

        if (strongJolt || secondPeakOk) {
            lastShakeTriggerMs = nowMs
            firstPeakMs = 0L
            return SensorGestureEvent.SHAKE_SKIP
        }

        // Records the first peak unless one is still valid, so a peak under 65 ms after it keeps
        // the original time.
        if (firstPeakMs == 0L || nowMs - firstPeakMs > DOUBLE_PEAK_MAX_MS) {
            firstPeakMs = nowMs
        }
        return null
    }

    /**
     * Uses only z, positive face up and negative face down. Armed by z of -1.2 or more, then z at
     * or below -7.8 held 600 ms pauses; values between -7.8 and -6.2 keep the hold timer, above
     * -6.2 reset it. Example: -9 at 1000 ms starts the hold, -9 at 1600 ms fires FLIP_PAUSE.
     */
    private fun evaluateFlip(az: Float, nowMs: Long): SensorGestureEvent? {
        if (!pausedByFlip) {
            faceUpResumeStartMs = 0L
            when {
                az >= ARM_UPRIGHT_Z -> {
                    armedFaceUp = true
                    faceDownStartMs = 0L
                }
                armedFaceUp && az <= FACE_DOWN_Z -> {
                    if (faceDownStartMs == 0L) {
                        faceDownStartMs = nowMs
                    } else if (nowMs - faceDownStartMs >= FLIP_DOWN_HOLD_MS) {
                        pausedByFlip = true
                        armedFaceUp = false
                        faceDownStartMs = 0L
                        return SensorGestureEvent.FLIP_PAUSE
                    }
                }
                az > FACE_DOWN_EXIT_Z -> {
                    faceDownStartMs = 0L
                }
            }
        } else {
            // Paused: z of 3.5 or more held 500 ms resumes and re-arms, so flipping down again
            // works at once; any lower sample restarts the hold.
            faceDownStartMs = 0L
            if (az >= FACE_UP_RESUME_Z) {
                if (faceUpResumeStartMs == 0L) {
                    faceUpResumeStartMs = nowMs
                } else if (nowMs - faceUpResumeStartMs >= FLIP_UP_HOLD_MS) {
                    pausedByFlip = false
                    armedFaceUp = true
                    faceUpResumeStartMs = 0L
                    return SensorGestureEvent.FLIP_RESUME
                }
            } else {
                faceUpResumeStartMs = 0L
            }
        }
        return null
    }

    companion object {
        /**
         * Standard gravity in m/s², converting magnitude to g.
         */
        private const val GRAVITY_EARTH = 9.80665f

        const val SHAKE_COOLDOWN_MS = 1_400L

        private const val STRONG_JOLT_BONUS_G = 0.65f

        /**
         * A second peak counts only within this window after the first.
         */
        private const val DOUBLE_PEAK_MIN_MS = 65L

        private const val DOUBLE_PEAK_MAX_MS = 480L

        /** Depois de uma virada, ignorar sacudidas por um curto período. */
        private const val FLIP_SUPPRESS_SHAKE_MS = 650L

        /** Virada para baixo: limiar de z para considerar o aparelho com a face para baixo. */
        private const val FACE_DOWN_Z = -7.8f

        /** Histerese do estado "face para baixo": acima deste z a contagem de espera é zerada. */
        private const val FACE_DOWN_EXIT_Z = -6.2f

        /** Virada para baixo precisa ser mantida (evita pausa em tapinhas / pegar o aparelho). */
        const val FLIP_DOWN_HOLD_MS = 600L

        /** Vertical / face para cima: armar o gesto de virar. */
        private const val ARM_UPRIGHT_Z = -1.2f

        /** Só contar voltou para cima depois de fixar por um tempo. */
        const val FLIP_UP_HOLD_MS = 500L

        /** Limiar de z (face para cima) para retomar após pausa por virada. */
        private const val FACE_UP_RESUME_Z = 3.5f
    }
}
