/*
 * Owns the playback gesture settings and the accelerometer listener behind shake and flip
 * gestures. At construction, settings load from SharedPreferences into a StateFlow, and each
 * setter writes its preference and then updates that flow. Callers report foreground, playback and
 * flip-resume state. Each change to these, or to the shake and flip toggles, reruns
 * updateSensorRegistration, which registers or unregisters the listener. Samples go through the
 * detector, any gesture it returns is emitted on sensorEvents, and collecting commands turns those
 * events into playback commands. The volume helpers read and step the music stream.
 */
package com.example.playback

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.widget.Toast
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

class GestureControlEngine(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A null system service leaves sensor registration a no-op, and the volume helpers then return
     * 0.
     */
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val detector = ShakeAndFlipDetector()
    /**
     * Property initializers run in order, so prefs must be declared above this line because
     * loadSettings reads it.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<GestureSettingsUiState> = _settings.asStateFlow()

    /**
     * One-shot sensor-driven signals (shake / flip).
     */
    private val _sensorEvents = MutableSharedFlow<SensorGestureEvent>(extraBufferCapacity = 4)
    /**
     * Emitted with tryEmit from the sensor callback. With no collector an event is simply lost,
     * and with a full buffer it is dropped instead of blocking the callback.
     */
    val sensorEvents: SharedFlow<SensorGestureEvent> = _sensorEvents.asSharedFlow()

    /**
     * Cold: each collector runs the sensor loop for as long as it collects, so shake and flip reach
     * it as commands.
     */
    val commands: Flow<GestureCommand> = flow { SensorEventsLoop(this@GestureControlEngine, this).run() }

    /**
     * These three flags, together with the settings, are the inputs to the registration policy.
     */
    private var isForeground = false
    internal var isPlaybackActive = false
        private set
    internal var awaitingFlipResume = false
        private set
    /**
     * The current track and the feedback sink, as the last updatePlaybackState gave them.
     */
    internal var currentTrackId: String? = null
        private set
    internal var gestureFeedback: (String) -> Unit = {}
        private set
    /**
     * Set from the return value of registerListener, so a failed registration stays false and the
     * next policy pass tries again.
     */
    private var isListenerRegistered = false

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Skips events from other sensors and short value arrays before indexing x, y and z.
            if (event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
            // Settings are read fresh on every sample, so sensitivity and toggle changes take
            // effect without re-registering.
            val current = _settings.value
            // A null result means no gesture was detected, and the callback then returns without
            // emitting.
            val emitted = detector.processAccelerometerSample(
                ax = event.values[0],
                ay = event.values[1],
                az = event.values[2],
                nowMs = System.currentTimeMillis(),
                shakeEnabled = current.shakeToSkipEnabled,
                shakeThresholdG = current.shakeSensitivity.gThreshold,
                flipEnabled = current.flipToPauseEnabled
            ) ?: return
            _sensorEvents.tryEmit(emitted)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * Returns early when the state is unchanged, so repeated lifecycle calls do not re-run the
     * policy.
     */
    fun setForeground(foreground: Boolean) {
        if (isForeground == foreground) return
        isForeground = foreground
        updateSensorRegistration()
    }

    fun isCurrentlyForeground(): Boolean = isForeground

    fun setPlaybackActive(active: Boolean) {
        if (isPlaybackActive == active) return
        isPlaybackActive = active
        // Playback starting while a flip resume is pending ends that wait and clears the
        // detector's flip state.
        if (active && awaitingFlipResume) {
            awaitingFlipResume = false
            detector.clearFlipPauseState()
        }
        updateSensorRegistration()
    }

    /**
     * Called by the controller whenever the current track or the playing flag changes.
     */
    fun updatePlaybackState(trackId: String?, isPlaying: Boolean, feedback: (String) -> Unit) {
        currentTrackId = trackId
        gestureFeedback = feedback
        setPlaybackActive(isPlaying)
        // Limpa estado de flip pendente quando a música começa a tocar por qualquer razão
        if (isPlaying) setAwaitingFlipResume(false)
    }

    fun showFeedback(message: String) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }

    fun setAwaitingFlipResume(awaiting: Boolean) {
        if (awaitingFlipResume == awaiting) return
        awaitingFlipResume = awaiting
        // Clears the detector only when the wait ends. Entering the wait keeps the detector state.
        if (!awaiting) detector.clearFlipPauseState()
        updateSensorRegistration()
    }

    /**
     * Unlike setAwaitingFlipResume, this always clears and re-evaluates, even if the flag was
     * already false.
     */
    fun clearFlipPauseState() {
        awaitingFlipResume = false
        detector.clearFlipPauseState()
        updateSensorRegistration()
    }

    fun setPlayerCoverSwipeEnabled(enabled: Boolean) = updateSetting(KEY_PLAYER_COVER_SWIPE, enabled) {
        it.copy(playerCoverSwipeEnabled = enabled)
    }
    fun setPlayerDoubleTapSeekEnabled(enabled: Boolean) = updateSetting(KEY_PLAYER_DOUBLE_TAP_SEEK, enabled) {
        it.copy(playerDoubleTapSeekEnabled = enabled)
    }
    fun setPlayerDoubleTapCenterFavorite(enabled: Boolean) = updateSetting(KEY_PLAYER_DOUBLE_TAP_FAV, enabled) {
        it.copy(playerDoubleTapCenterFavorite = enabled)
    }
    fun setPlayerVerticalVolumeSwipeEnabled(enabled: Boolean) = updateSetting(KEY_PLAYER_VOLUME_SWIPE, enabled) {
        it.copy(playerVerticalVolumeSwipeEnabled = enabled)
    }
    fun setMiniPlayerGesturesEnabled(enabled: Boolean) = updateSetting(KEY_MINI_PLAYER_GESTURES, enabled) {
        it.copy(miniPlayerGesturesEnabled = enabled)
    }
    fun setListSwipeActionsEnabled(enabled: Boolean) = updateSetting(KEY_LIST_SWIPE_ACTIONS, enabled) {
        it.copy(listSwipeActionsEnabled = enabled)
    }
    fun setCarModeEyesFreeGesturesEnabled(enabled: Boolean) = updateSetting(KEY_CAR_MODE_GESTURES, enabled) {
        it.copy(carModeEyesFreeGesturesEnabled = enabled)
    }

    /**
     * Re-evaluates registration because this toggle feeds the requiresAccelerometer argument.
     */
    fun setShakeToSkipEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHAKE_TO_SKIP, enabled).apply()
        _settings.update { it.copy(shakeToSkipEnabled = enabled) }
        updateSensorRegistration()
    }

    /**
     * No registration change here, because the threshold is read from settings on each sample.
     */
    fun setShakeSensitivity(sensitivity: ShakeSensitivity) {
        prefs.edit().putString(KEY_SHAKE_SENSITIVITY, sensitivity.name).apply()
        _settings.update { it.copy(shakeSensitivity = sensitivity) }
    }

    fun setFlipToPauseEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FLIP_TO_PAUSE, enabled).apply()
        _settings.update { it.copy(flipToPauseEnabled = enabled) }
        updateSensorRegistration()
    }

    /**
     * clear() drops every stored key, so a later loadSettings falls back to its own defaults. The
     * detector is reset before the policy runs again.
     */
    fun resetDefaults() {
        val defaults = GestureSettingsUiState()
        prefs.edit().clear().apply()
        _settings.value = defaults
        detector.reset()
        updateSensorRegistration()
    }

    fun hasAccelerometerHardware(): Boolean = accelerometer != null

    fun currentLocalVolumePercent(): Int {
        val audio = audioManager ?: return 0
        // A floor of 1 prevents division by zero. For example, max 15 and current 7 give 7/15 ×
        // 100 = 46.67, which rounds to 47.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, max)
        return ((current.toFloat() / max) * 100f).roundToInt().coerceIn(0, 100)
    }

    /**
     * Remainder of a drag that has not yet added up to a whole volume step. Call
     * resetPendingVolumeDrag at the start of each drag so a leftover does not carry into the next
     * gesture.
     */
    private var pendingVolumeFraction = 0f

    fun resetPendingVolumeDrag() {
        pendingVolumeFraction = 0f
    }

    /** Applies a drag delta, carrying the sub-step remainder between calls; returns the resulting volume percent. */
    fun adjustLocalVolumeFraction(deltaFraction: Float): Int {
        val audio = audioManager ?: return 0
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, max)
        // Whole steps are applied to the current level, and the remainder is stored for the next
        // call.
        val (steps, carry) = GestureMath.accumulateStepDelta(pendingVolumeFraction, deltaFraction, max)
        pendingVolumeFraction = carry
        // Clamped to the stream range, so dragging past either end stops at 0 or max.
        val next = (current + steps).coerceIn(0, max)
        if (next != current) {
            // Flags 0 changes the volume without showing the system volume panel. Any exception is
            // swallowed, and the percent of next is still returned.
            runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0) }
        }
        return ((next.toFloat() / max) * 100f).roundToInt().coerceIn(0, 100)
    }

    private fun updateSetting(
        key: String,
        value: Boolean,
        transform: (GestureSettingsUiState) -> GestureSettingsUiState
    ) {
        // apply() writes asynchronously, but the StateFlow updates at once, so collectors see the
        // change immediately.
        prefs.edit().putBoolean(key, value).apply()
        _settings.update(transform)
    }

    private fun loadSettings(): GestureSettingsUiState {
        val sensitivityName = prefs.getString(KEY_SHAKE_SENSITIVITY, ShakeSensitivity.MEDIUM.name)
        // A missing or unrecognized stored name falls back to MEDIUM instead of throwing.
        val sensitivity = ShakeSensitivity.entries.firstOrNull { it.name == sensitivityName }
            ?: ShakeSensitivity.MEDIUM
        return GestureSettingsUiState(
            playerCoverSwipeEnabled = prefs.getBoolean(KEY_PLAYER_COVER_SWIPE, true),
            playerDoubleTapSeekEnabled = prefs.getBoolean(KEY_PLAYER_DOUBLE_TAP_SEEK, true),
            playerDoubleTapCenterFavorite = prefs.getBoolean(KEY_PLAYER_DOUBLE_TAP_FAV, true),
            playerVerticalVolumeSwipeEnabled = prefs.getBoolean(KEY_PLAYER_VOLUME_SWIPE, true),
            miniPlayerGesturesEnabled = prefs.getBoolean(KEY_MINI_PLAYER_GESTURES, true),
            listSwipeActionsEnabled = prefs.getBoolean(KEY_LIST_SWIPE_ACTIONS, true),
            carModeEyesFreeGesturesEnabled = prefs.getBoolean(KEY_CAR_MODE_GESTURES, true),
            shakeToSkipEnabled = prefs.getBoolean(KEY_SHAKE_TO_SKIP, true),
            shakeSensitivity = sensitivity,
            flipToPauseEnabled = prefs.getBoolean(KEY_FLIP_TO_PAUSE, true)
        )
    }

    private fun updateSensorRegistration() {
        val manager = sensorManager ?: return
        val sensor = accelerometer
        // The policy decides from the feature setting, sensor presence and the three lifecycle
        // flags. Only transitions act here, so calls with the same outcome do nothing.
        val shouldRegister = SensorRegistrationPolicy.shouldRegisterAccelerometer(
            requiresAccelerometer = _settings.value.requiresAccelerometer,
            hasHardwareSensor = sensor != null,
            isForeground = isForeground,
            isPlaybackActive = isPlaybackActive,
            awaitingFlipResume = awaitingFlipResume
        )
        when {
            // The null check on sensor also lets the compiler smart-cast it for registerListener.
            // The detector is reset first so it does not start from stale samples.
            shouldRegister && !isListenerRegistered && sensor != null -> {
                detector.reset()
                isListenerRegistered = manager.registerListener(
                    sensorListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_UI
                )
            }

            // The detector is reset after unregistering so a later registration starts with no
            // pending shake or flip state.
            !shouldRegister && isListenerRegistered -> {
                manager.unregisterListener(sensorListener)
                isListenerRegistered = false
                detector.reset()
            }
        }
    }

    companion object {
        /**
         * Renaming these strings would orphan stored values, and loadSettings would then return
         * the defaults.
         */
        private const val PREFS_NAME = "upmusic_gesture_prefs"
        private const val KEY_PLAYER_COVER_SWIPE = "player_cover_swipe"
        private const val KEY_PLAYER_DOUBLE_TAP_SEEK = "player_double_tap_seek"
        private const val KEY_PLAYER_DOUBLE_TAP_FAV = "player_double_tap_fav"
        private const val KEY_PLAYER_VOLUME_SWIPE = "player_volume_swipe"
        private const val KEY_MINI_PLAYER_GESTURES = "mini_player_gestures"
        private const val KEY_LIST_SWIPE_ACTIONS = "list_swipe_actions"
        private const val KEY_CAR_MODE_GESTURES = "car_mode_gestures"
        private const val KEY_SHAKE_TO_SKIP = "shake_to_skip"
        private const val KEY_SHAKE_SENSITIVITY = "shake_sensitivity"
        private const val KEY_FLIP_TO_PAUSE = "flip_to_pause"
    }
}
