/*
 * Builds the app's list of local audio outputs and tracks music-stream volume, publishing both
 * through state flows. start() registers a device callback and a system-broadcast receiver. Each
 * event leads to refreshDevices(), which classifies the raw outputs, collapses duplicates, ranks
 * them and appends the phone entry. selectLocalDeviceOrOpenSwitcher() tries to set a communication
 * device and falls back to opening system settings panels through tryStartActivity(). The
 * registered flag pairs start() with stop().
 */
package com.example.playback.cast

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lists connected outputs (Bluetooth, wired, USB audio) followed by the phone speaker.
 * Also controls MUSIC stream volume only (not ring / alarm / call) via [AudioManager].
 */
class LocalAudioRouteMonitor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Declared before the flows because the _volumeFraction initializer calls
     * readCurrentVolumeFraction(), which reads this property during construction.
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _outputs = MutableStateFlow<List<OutputDeviceItem>>(emptyList())
    val outputs: StateFlow<List<OutputDeviceItem>> = _outputs.asStateFlow()

    /**
     * Starts as the phone entry so collectors have a value before start() runs the first refresh.
     */
    private val _activeLocalOutput = MutableStateFlow(defaultPhoneOutput(isActive = true))
    val activeLocalOutput: StateFlow<OutputDeviceItem> = _activeLocalOutput.asStateFlow()

    /** 0f..1f — STREAM_MUSIC volume only. */
    private val _volumeFraction = MutableStateFlow(readCurrentVolumeFraction())
    val volumeFraction: StateFlow<Float> = _volumeFraction.asStateFlow()

    /**
     * Makes repeated start() calls only refresh and repeated stop() calls do nothing, so the
     * callback and receiver are each registered at most once.
     */
    private var registered = false

    /**
     * Registered with mainHandler in start(), so both callbacks run on the main looper and rebuild
     * the whole list rather than applying the added or removed arrays.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            refreshDevices()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            refreshDevices()
        }
    }

    private val systemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // A volume change only re-reads the volume, while every connection-related action
                // rebuilds the list, and that rebuild also re-reads the volume.
                VOLUME_CHANGED_ACTION -> _volumeFraction.value = readCurrentVolumeFraction()
                AudioManager.ACTION_AUDIO_BECOMING_NOISY,
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED",
                Intent.ACTION_HEADSET_PLUG -> refreshDevices()
            }
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun start() {
        // Calling start() again after registration skips re-registration but still resyncs the
        // flows.
        if (registered) {
            refreshDevices()
            return
        }
        registered = true
        audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler)
        val filter = IntentFilter().apply {
            addAction(VOLUME_CHANGED_ACTION)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver, while system
        // broadcasts still arrive.
        ContextCompat.registerReceiver(
            appContext,
            systemReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Fills the flows with the current state right away instead of waiting for the first
        // device or broadcast event.
        refreshDevices()
    }

    fun stop() {
        if (!registered) return
        // The flag is cleared before unregistering, and each unregister is wrapped so one failure
        // neither throws nor skips the other; the flows keep their last values.
        registered = false
        runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
        runCatching { appContext.unregisterReceiver(systemReceiver) }
    }

    fun refreshDevices() {
        // If querying the outputs throws, the empty list still yields a single active phone entry
        // rather than leaving stale data.
        val raw = runCatching {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }.getOrDefault(emptyList())

        val list = buildOutputList(raw)
        _outputs.value = list
        // buildOutputList marks at most one entry active, so this picks the top-ranked physical
        // output or the phone entry.
        _activeLocalOutput.value = list.firstOrNull { it.isActive } ?: defaultPhoneOutput(isActive = true)
        _volumeFraction.value = readCurrentVolumeFraction()
    }

    fun readCurrentVolumeFraction(): Float {
        // Coercing max to at least 1 avoids dividing by zero; with current 7 and max 15 the result
        // is about 0.467.
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, max)
        return (current.toFloat() / max.toFloat()).coerceIn(0f, 1f)
    }

    fun setMusicVolumeFraction(fraction: Float) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // Truncates toward zero: 0.5 with max 15 gives 7.5, stored as step 7; 1.0 gives 15.
        val target = (fraction.coerceIn(0f, 1f) * max).toInt().coerceIn(0, max)
        runCatching {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        }
        // Re-reads instead of echoing the request, so if setStreamVolume throws or the system
        // picks another step, the flow shows the real level.
        _volumeFraction.value = readCurrentVolumeFraction()
    }

    /**
     * Routes media to the chosen physical output when possible; otherwise opens system panels.
     */
    @SuppressLint("NewApi")
    fun selectLocalDeviceOrOpenSwitcher(device: OutputDeviceItem): Boolean {
        // The communication-device calls need API 31, so older releases go straight to the panels;
        // in every case the result is true when the chosen output plays media or some settings
        // screen opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return openMediaOutputOrBluetoothSettings()
        }

        val applied = when {
            device.id == "local:phone_speaker" -> {
                runCatching {
                    audioManager.clearCommunicationDevice()
                    // Prefer the built-in speaker when it is offered as a communication device.
                    val speaker = audioManager.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    // When a built-in speaker is offered, the result of setCommunicationDevice
                    // decides; when none is offered, clearing the device alone counts as applied.
                    speaker?.let { audioManager.setCommunicationDevice(it) } ?: true
                }.getOrDefault(false)
            }
            // Matches the item's AudioDeviceInfo id against the communication devices; no match,
            // or a throw, gives false and leads to the panel fallback.
            device.audioDeviceId != null -> {
                val target = runCatching {
                    audioManager.availableCommunicationDevices
                        .firstOrNull { it.id == device.audioDeviceId }
                }.getOrNull()
                target?.let { runCatching { audioManager.setCommunicationDevice(it) }.getOrDefault(false) } ?: false
            }
            else -> false
        }

        if (applied) {
            refreshDevices()
            // The communication device does not carry media, so when the chosen output is not the
            // one media plays on, the switcher is shown and its result is returned.
            if (_activeLocalOutput.value.id != device.id) {
                return openMediaOutputOrBluetoothSettings()
            }
            return true
        }

        return openMediaOutputOrBluetoothSettings()
    }

    @SuppressLint("MissingPermission")
    fun openMediaOutputOrBluetoothSettings(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The package-name extra goes to the media-output panel; FLAG_ACTIVITY_NEW_TASK is
            // required because these activities start from the application context, not an
            // activity.
            val mediaOutput = Intent("com.android.settings.panel.action.MEDIA_OUTPUT").apply {
                putExtra("com.android.settings.panel.extra.PACKAGE_NAME", appContext.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Order of attempts: media-output panel, then volume panel, then Bluetooth settings;
            // the first one that resolves and starts wins.
            if (tryStartActivity(mediaOutput)) return true

            val volumePanel = Intent(Settings.Panel.ACTION_VOLUME).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (tryStartActivity(volumePanel)) return true
        }
        return openBluetoothSettings()
    }

    fun openBluetoothSettings(): Boolean {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return tryStartActivity(intent)
    }

    /**
     * Checking resolveActivity first turns a missing target into false, and any exception from
     * resolving or starting is also reported as false.
     */
    private fun tryStartActivity(intent: Intent): Boolean {
        return runCatching {
            if (intent.resolveActivity(appContext.packageManager) != null) {
                appContext.startActivity(intent)
                true
            } else {
                false
            }
        }.getOrDefault(false)
    }

    /**
     * Drops unclassified types and built-in speakers, names and deduplicates the rest, orders them
     * by priority, marks the first as active and always ends with the phone entry.
     */
    @SuppressLint("NewApi")
    private fun buildOutputList(rawDevices: List<AudioDeviceInfo>): List<OutputDeviceItem> {
        val physical = mutableListOf<OutputDeviceItem>()
        val dedupe = HashSet<String>()

        for (device in rawDevices) {
            val kind = classifyDeviceKind(device) ?: continue
            // The built-in speaker is skipped because the fixed phone entry is appended at the end
            // instead.
            if (kind == OutputTransportKind.PHONE_SPEAKER) continue

            val productName = device.productName?.toString()?.trim().orEmpty()
            val displayName = productName.ifBlank { fallbackNameForKind(kind) }
            // Deduplication keys on kind plus lowercased name, so an A2DP and an SCO endpoint of
            // the same device keep only the first one, and two unnamed devices of one kind
            // collapse under the fallback name.
            val key = "${kind.name}:${displayName.lowercase()}"
            if (!dedupe.add(key)) continue

            physical += OutputDeviceItem(
                id = "audio:${device.id}",
                name = displayName,
                subtitle = subtitleForKind(kind),
                kind = kind,
                isActive = false,
                audioDeviceId = device.id
            )
        }

        // Priority: car → Bluetooth speaker → Bluetooth headphones → USB → wired.
        val sorted = physical.sortedBy { priorityForKind(it.kind) }
        val top = sorted.firstOrNull()
        // sortedBy is stable, so equal-priority devices keep system order; with a car stereo and
        // headphones, the car becomes active and the headphones do not.
        val active = sorted.mapIndexed { index, item ->
            item.copy(isActive = (index == 0))
        }

        val result = ArrayList<OutputDeviceItem>(active.size + 1)
        result += active
        // The phone entry is active only when no physical output survived, so exactly one item in
        // the list is ever active.
        result += defaultPhoneOutput(isActive = top == null)
        return result
    }

    /**
     * Maps AudioDeviceInfo types to transport kinds; returning null removes the device from the
     * list, which applies to every type not named here.
     */
    @SuppressLint("InlinedApi")
    private fun classifyDeviceKind(device: AudioDeviceInfo): OutputTransportKind? {
        val name = device.productName?.toString()?.trim().orEmpty()
        return when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> OutputTransportKind.PHONE_SPEAKER
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> OutputTransportKind.USB_AUDIO
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_HDMI_ARC -> OutputTransportKind.WIRED_AUDIO
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> classifyBluetoothName(name)
            // The BLE headset value is only used on API 31 and up; below that it yields null and
            // the device is dropped.
            TYPE_BLE_HEADSET_COMPAT ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) classifyBluetoothName(name) else null
            // BLE speakers go through name classification, but a headphone result is turned into a
            // speaker, so the type beats the name for that one case.
            TYPE_BLE_SPEAKER_COMPAT -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val fromName = classifyBluetoothName(name)
                    if (fromName == OutputTransportKind.BLUETOOTH_HEADPHONES) {
                        OutputTransportKind.BLUETOOTH_SPEAKER
                    } else {
                        fromName
                    }
                } else {
                    null
                }
            }
            // Broadcast outputs have no name classification and always count as a speaker, but
            // only on API 33 and up.
            TYPE_BLE_BROADCAST_COMPAT ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) OutputTransportKind.BLUETOOTH_SPEAKER else null
            else -> null
        }
    }

    /**
     * The id "local:phone_speaker" is what selectLocalDeviceOrOpenSwitcher compares against to
     * detect the speaker choice and to check whether it took effect.
     */
    private fun defaultPhoneOutput(isActive: Boolean): OutputDeviceItem = OutputDeviceItem(
        id = "local:phone_speaker",
        name = "Este celular",
        subtitle = "Alto-falante interno",
        kind = OutputTransportKind.PHONE_SPEAKER,
        isActive = isActive
    )

    companion object {
        // Only this action re-reads the volume in the receiver; the other registered actions
        // trigger a full device refresh.
        private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

        // Numeric values of the AudioDeviceInfo BLE output types (API 31+ / API 33+).
        private const val TYPE_BLE_HEADSET_COMPAT = 26
        private const val TYPE_BLE_SPEAKER_COMPAT = 27
        private const val TYPE_BLE_BROADCAST_COMPAT = 30

        // Case-insensitive substring tests checked in a fixed order (car, then speaker, then
        // headphones), so the first matching group wins; "my car headset" is car audio, and an
        // empty or unmatched name falls through to speaker. Hints with a trailing space need a
        // following space, so a name that merely ends in those letters does not match.
        internal fun classifyBluetoothName(productName: String): OutputTransportKind {
            val lower = productName.lowercase()
            // Car stereos.
            val carHints = listOf(
                "car", "auto", "vw", "volks", "ford", "fiat", "chevrolet", "chevy", "toyota",
                "honda", "hyundai", "jeep", "nissan", "renault", "peugeot", "citroen", "bmw",
                "audi", "mercedes", "sync", "uconnect", "mymedia", "mylink", "multimidia",
                "multimídia", "pioneer", "kenwood", "alpine", "positron", "h-buster", "jvc"
            )
            val carText = lower.replace("audio", " ")
            if (carHints.any { carText.contains(it) }) return OutputTransportKind.CAR_AUDIO

            val speakerHints = listOf(
                "jbl", "boombox", "charge", "flip", "xtreme", "partybox", "go ", "speaker", "caixa",
                "soundbar", "bose", "marshall", "harman", "anker", "soundcore", "sony srs",
                "lg xboom", "philips", "mondial", "gradiente", "lenoxx", "echo", "nest",
                "pulse", "megaboom", "ue "
            )
            if (speakerHints.any { lower.contains(it) }) return OutputTransportKind.BLUETOOTH_SPEAKER

            val headphoneHints = listOf(
                "buds", "airpods", "pods", "fone", "headphone", "headset", "ear", "wh-", "wf-",
                "tune ", "live ", "wave ", "freebuds", "redmi"
            )
            if (headphoneHints.any { lower.contains(it) }) return OutputTransportKind.BLUETOOTH_HEADPHONES

            return OutputTransportKind.BLUETOOTH_SPEAKER
        }

        // Lower sorts first; the value 9 is for the phone kind, which never reaches the sorted
        // list.
        private fun priorityForKind(kind: OutputTransportKind): Int = when (kind) {
            OutputTransportKind.CAR_AUDIO -> 0
            OutputTransportKind.BLUETOOTH_SPEAKER -> 1
            OutputTransportKind.BLUETOOTH_HEADPHONES -> 2
            OutputTransportKind.USB_AUDIO -> 3
            OutputTransportKind.WIRED_AUDIO -> 4
            else -> 9
        }

        // Used when the product name is blank, and the result also feeds the dedupe key in
        // buildOutputList.
        private fun fallbackNameForKind(kind: OutputTransportKind): String = when (kind) {
            OutputTransportKind.CAR_AUDIO -> "Som Automotivo Bluetooth"
            OutputTransportKind.BLUETOOTH_SPEAKER -> "Caixa Bluetooth"
            OutputTransportKind.BLUETOOTH_HEADPHONES -> "Fone Bluetooth"
            OutputTransportKind.USB_AUDIO -> "Áudio USB"
            OutputTransportKind.WIRED_AUDIO -> "Fone com Cabo / Auxiliar"
            else -> "Este celular"
        }

        // Subtitle text is fixed per kind and does not depend on the device's own name.
        private fun subtitleForKind(kind: OutputTransportKind): String = when (kind) {
            OutputTransportKind.CAR_AUDIO -> "Bluetooth • Som do Carro"
            OutputTransportKind.BLUETOOTH_SPEAKER -> "Bluetooth • Áudio Sem Fio"
            OutputTransportKind.BLUETOOTH_HEADPHONES -> "Bluetooth • Fone de Ouvido"
            OutputTransportKind.USB_AUDIO -> "Conexão Digital USB"
            OutputTransportKind.WIRED_AUDIO -> "Cabo P2 / Auxiliar / HDMI"
            else -> "Alto-falante interno"
        }
    }
}
