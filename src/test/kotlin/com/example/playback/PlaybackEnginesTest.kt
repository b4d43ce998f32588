/*
 * Checks the audio effects engine, the shake detector and the gesture math. The engine cases build
 * AudioEffectsEngine straight from the Robolectric application and compare a second engine's state
 * against the first one's. The shake cases feed one accelerometer axis into a detector, either
 * fresh or shared across samples. The gesture cases call GestureMath's pure functions with worked
 * numbers.
 */
package com.example.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The effects engine as AppContainer builds it, then the rules the effects and gestures rest on. */
@RunWith(RobolectricTestRunner::class)
class PlaybackEnginesTest {
    /**
     * A getter, so each use asks Robolectric for the application of the running test rather than
     * keeping one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Presets and bands from the equalizer sheet run in PlayerSurfacesTest. */
    @Test
    fun bassAndNormalisationAreSavedAndReleaseDetaches() {
        val engine = AudioEffectsEngine(app)
        // Effects the host cannot create stay null, as on devices without them.
        engine.attachToAudioSession(42)
        // These setters run after attaching, so the saved values are read back below together with
        // the attached flag.
        engine.setBassBoostStrength(700)
        engine.setNormalizationLevel(NormalizationLevel.LOUD)

        val state = engine.state.value
        assertEquals(700, state.bassBoostStrength)
        assertTrue(state.volumeNormalizationEnabled)
        assertEquals(NormalizationLevel.LOUD, state.normalizationLevel)
        // A second engine on the same app starts with every value the first one set; only
        // audioSessionAttached differs, because the new engine was never attached.
        assertEquals(state.copy(audioSessionAttached = false), AudioEffectsEngine(app).state.value)
        assertTrue(state.audioSessionAttached)
        // Releasing clears the attached flag but, as checked above, not the saved effect values.
        engine.release()
        assertFalse(engine.state.value.audioSessionAttached)
    }

    @Test
    fun presetIdsMatchIgnoringCaseAndUnknownSyncedIdsKeepTheBands() {
        // fromId ignores case, and both null and an unknown id fall back to FLAT.
        assertEquals(EqPreset.ROCK, EqPreset.fromId("ROCK"))
        assertEquals(EqPreset.FLAT, EqPreset.fromId(null))
        assertEquals(EqPreset.FLAT, EqPreset.fromId("jazz-fusion"))
        val engine = AudioEffectsEngine(app)
        engine.setBandLevel(0, 300)
        // Unlike fromId, an unknown synced id does not fall back to FLAT here: after a hand-set
        // band the selection reads CUSTOM.
        engine.applySyncedPreset("jazz-fusion")
        assertEquals(EqPreset.CUSTOM, engine.state.value.selectedPreset)
        // Surrounding spaces and case are ignored, and the named preset's band levels replace the
        // state's bands.
        engine.applySyncedPreset(" Pop ")
        assertEquals(EqPreset.POP.bandLevelsMb, engine.state.value.bandLevelsMb)
    }

    @Test
    fun shakeThresholdFollowsSensitivity() {
        // Builds a sample on the x axis only, turning g into m/s² with standard gravity (2.6 g is
        // about 25.5 m/s²); a non-null result counts as a detected shake.
        fun fires(sensitivity: ShakeSensitivity, g: Float, detector: ShakeAndFlipDetector = ShakeAndFlipDetector(), atMs: Long = 10_000) =
            detector.processAccelerometerSample(g * 9.80665f, 0f, 0f, atMs, true, sensitivity.gThreshold, false) != null
        // Together these bound the thresholds: HIGH fires at 2.6 g, MEDIUM needs more than 2.6 and
        // at most 3.0, and LOW needs more than 3.0 and at most 3.6.
        assertTrue(fires(ShakeSensitivity.HIGH, 2.6f))
        assertFalse(fires(ShakeSensitivity.MEDIUM, 2.6f))
        assertTrue(fires(ShakeSensitivity.MEDIUM, 3.0f))
        assertFalse(fires(ShakeSensitivity.LOW, 3.0f))
        assertTrue(fires(ShakeSensitivity.LOW, 3.6f))
        // Two moderate peaks 65 to 480 ms apart fire too, then the cooldown holds the next one.
        val detector = ShakeAndFlipDetector()
        // A single 2.5 g peak is below MEDIUM and does not fire on its own.
        assertFalse(fires(ShakeSensitivity.MEDIUM, 2.5f, detector, 10_000))
        // The second 2.5 g peak, 200 ms after the first on the same detector, fires.
        assertTrue(fires(ShakeSensitivity.MEDIUM, 2.5f, detector, 10_200))
        // A 4 g peak 800 ms after the shake would clear MEDIUM alone, yet the cooldown suppresses
        // it.
        assertFalse(fires(ShakeSensitivity.MEDIUM, 4f, detector, 11_000))
    }

    @Test
    fun seekTargetsAndVolumeStepsClampAndCarry() {
        // The target is position plus delta, clamped to 0 and to the duration: 5,000 − 10,000
        // gives 0 and 175,000 + 10,000 gives 180,000, while a negative duration leaves the top
        // unclamped (5,000 + 10,000 = 15,000).
        assertEquals(0L, GestureMath.computeSeekTargetMs(5_000, 180_000, -10_000))
        assertEquals(180_000L, GestureMath.computeSeekTargetMs(175_000, 180_000, 10_000))
        assertEquals(15_000L, GestureMath.computeSeekTargetMs(5_000, -1, 10_000))
        // The volume fraction is clamped to 0..1: 0.9 + 0.3 gives 1 and 0.1 − 0.3 gives 0.
        assertEquals(1f, GestureMath.computeAdjustedVolumeFraction(0.9f, 0.3f))
        assertEquals(0f, GestureMath.computeAdjustedVolumeFraction(0.1f, -0.3f))
        // The carry is in steps and the delta is a fraction scaled by the step count: 0.3 + 0.05 ×
        // 15 = 1.05 gives 1 whole step and 0.05 left over.
        val (steps, carry) = GestureMath.accumulateStepDelta(0.3f, 0.05f, 15)
        assertEquals(1, steps)
        assertEquals(0.05f, carry, 0.001f)
        // Going down truncates toward zero: 0 − 0.18 × 15 = −2.7 gives −2 steps and a carry of
        // −0.7.
        val (down, downCarry) = GestureMath.accumulateStepDelta(0f, -0.18f, 15)
        assertEquals(-2, down)
        assertEquals(-0.7f, downCarry, 0.001f)
    }
}
