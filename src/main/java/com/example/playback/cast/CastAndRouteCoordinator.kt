/*
 * Routes playback between local outputs, Cast routes, DLNA renderers and connect peers, and also
 * serves remote controllers that attach to this device. The constructor builds four managers and
 * init starts two of them. Their flows are then combined into one CastPlaybackUiState that is
 * published through state. At most one DLNA or connect-peer session is held in _externalTarget.
 * Device selection, transport commands and the polling loop all read and replace that session, and
 * they forward the resulting snapshots to transportBridge. Cast routes are tracked by
 * googleCastManager alone, and release should be called once the coordinator is no longer needed.
 */
package com.example.playback.cast

import android.content.Context
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

class CastAndRouteCoordinator(
    context: Context,
    httpClient: OkHttpClient,
    internal val transportBridge: PlaybackTransportBridge
) {
    /**
     * Main.immediate runs launches made from the main thread without redispatching them, and
     * SupervisorJob keeps one failing child from cancelling the other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val localRouteMonitor = LocalAudioRouteMonitor(context)
    val googleCastManager = GoogleCastRouteManager(context)
    val dlnaCastManager = DlnaCastManager(context, httpClient)
    /**
     * Holds the name reported by a controller attached to this device. It is set on attach,
     * cleared by a remote "disconnect" command, and surfaced as remoteControllerName.
     */
    private val _connectedControllerLabel = MutableStateFlow<String?>(null)

    /**
     * Callbacks used when this device acts as a receiver: connectManager calls them to read the
     * current state, forward commands and stream track bytes.
     */
    private val connectServerDelegate: ConnectServerDelegate = object : ConnectServerDelegate {
        // Builds a fresh snapshot from live bridge and volume readings on every call. When there
        // is no local track, the title falls back to a fixed string and artist and album become
        // empty. isLive is true if the bridge reports a live name or the track is flagged live,
        // and the subtitle prefers the live name over the radio name.
        override fun currentStateSnapshot(): ConnectRemoteStateSnapshot {
            val localMeta = transportBridge.currentLocalTrackSnapshot()
            val (isPlaying, position, duration) = transportBridge.currentPlaybackFlags()
            val (radio, live, _) = transportBridge.currentRadioAndLiveNames()
            return ConnectRemoteStateSnapshot(
                deviceLabel = connectManager.localDeviceLabel,
                isPlaying = isPlaying,
                isLive = live != null || localMeta?.isLive == true,
                trackId = localMeta?.id,
                title = localMeta?.title ?: "Up Music",
                artist = localMeta?.artist.orEmpty(),
                album = localMeta?.album.orEmpty(),
                artworkUrl = localMeta?.artworkUrl,
                positionMs = position,
                durationMs = duration,
                volume = localRouteMonitor.readCurrentVolumeFraction(),
                radioName = live ?: radio
            )
        }

        // Only stores the name; the unified state flow picks the change up and republishes it.
        override fun onRemoteControllerAttached(controllerName: String?) {
            _connectedControllerLabel.value = controllerName
        }

        // Asks the bridge to load the controller's payload into local playback, on the main
        // thread (the server calls in from its own threads).
        override fun onRemoteLoadPlayback(payload: ConnectLoadPayload) {
            scope.launch {
                ConnectServerRemoteLoad(this@CastAndRouteCoordinator, payload).run()
            }
        }

        // A volume action sets the local music volume; every other action goes to the bridge's
        // local transport, which ignores what it does not know. "disconnect" never arrives here:
        // the server only clears the controller label for it.
        override fun onRemoteCommand(
            controllerName: String,
            action: String,
            positionMs: Long?,
            volume: Float?
        ) {
            scope.launch {
                ConnectServerRemoteCommand(action, volume, this@CastAndRouteCoordinator, positionMs).run()
            }
        }

        // Returns the bridge's length and stream pair for the track, or null when the bridge has
        // none.
        override fun openMediaStreamBytes(trackId: String): Pair<Long, InputStream>? {
            return transportBridge.openOfflineOrLocalAudioStream(trackId)
        }
    }

    val connectManager = UpMusicConnectManager(
        context = context,
        baseHttpClient = httpClient,
        delegate = connectServerDelegate
    )

    /**
     * The single active DLNA or connect-peer session, or null while playing locally or through a
     * Cast route. Whether it is null decides isExternalControlSession, whether the handle methods
     * act, and when the sync loop exits.
     */
    internal val _externalTarget = MutableStateFlow<ActiveExternalTarget?>(null)

    /**
     * Whether [device] is still the active peer, so a reply that arrives after the session was
     * cleared or replaced is dropped instead of reviving it.
     */
    internal fun isActivePeer(device: OutputDeviceItem): Boolean =
        (_externalTarget.value as? ActiveExternalTarget.ConnectPeer)?.device == device

    /**
     * The active DLNA session when it is still the one on [descriptor], else null; results are
     * applied to it rather than to an older copy, so a newer volume or a cleared session stays.
     */
    internal fun activeDlna(descriptor: DlnaRendererDescriptor): ActiveExternalTarget.Dlna? =
        (_externalTarget.value as? ActiveExternalTarget.Dlna)?.takeIf { it.descriptor == descriptor }
    /**
     * The polling job started by startRemoteSyncLoop. It is cancelled before a replacement starts
     * and whenever the target is cleared.
     */
    private var remoteSyncJob: Job? = null

    // Bumped on every output choice, so a pending DLNA start can tell it has been superseded.
    private var externalSelectionGeneration = 0

    /**
     * True only while connectToDlna or connectToUpMusicPeer is awaiting the first response from
     * the device. It is merged with the Cast connecting flag into isConnecting.
     */
    internal val _isConnectingExternal = MutableStateFlow(false)

    internal val _state = MutableStateFlow(CastPlaybackUiState())
    val state: StateFlow<CastPlaybackUiState> = _state.asStateFlow()

    /**
     * True only for DLNA or connect-peer sessions; an active Cast route alone leaves this false.
     */
    val isExternalControlSession: Boolean
        get() = _externalTarget.value != null

    val isGoogleCastActive: Boolean
        get() = googleCastManager.activeCastRoute.value != null

    /**
     * Only local routes and Cast routes are started here. DLNA and connect discovery wait for
     * startSheetDiscovery or rescanAllWifiDevices.
     */
    init {
        localRouteMonitor.start()
        googleCastManager.start()
        observeUnifiedState()
    }

    internal data class Tuple7<A, B, C, D, E, F, G>(
        val a: A,
        val b: B,
        val c: C,
        val d: D,
        val e: E,
        val f: F,
        val g: G
    )

    // Merges every route, cast, DLNA and connect source into one UI state.
    private fun observeUnifiedState() {
        scope.launch {
            // The combine reads the values by position, so this order must match the indexes in
            // CastPlaybackUiStateCombineFlow. A new state is emitted whenever any one of the flows
            // changes.
            CastPlaybackUiStateCombineFlow(
                arrayOf(
                    localRouteMonitor.outputs,
                    localRouteMonitor.activeLocalOutput,
                    localRouteMonitor.volumeFraction,
                    googleCastManager.castDevices,
                    googleCastManager.activeCastRoute,
                    googleCastManager.isCastConnecting,
                    googleCastManager.castVolume,
                    dlnaCastManager.dlnaDevices,
                    dlnaCastManager.isScanning,
                    connectManager.peers,
                    connectManager.receiverModeEnabled,
                    connectManager.receiverPort,
                    _connectedControllerLabel,
                    _externalTarget,
                    _isConnectingExternal
                ),
                this@CastAndRouteCoordinator
            ).collect(UnifiedStateCollector(this@CastAndRouteCoordinator))
        }
    }

    /**
     * Unlike rescanAllWifiDevices, this calls startDiscovery rather than refreshDiscovery on
     * connectManager.
     */
    fun startSheetDiscovery() {
        localRouteMonitor.refreshDevices()
        googleCastManager.triggerDiscoveryBurst()
        dlnaCastManager.discoverRenderers()
        connectManager.startDiscovery()
    }

    fun rescanAllWifiDevices() {
        localRouteMonitor.refreshDevices()
        googleCastManager.triggerDiscoveryBurst()
        dlnaCastManager.discoverRenderers()
        connectManager.refreshDiscovery()
    }

    fun openBluetoothOrSystemOutputSwitcher() {
        localRouteMonitor.openMediaOutputOrBluetoothSettings()
    }

    fun openBluetoothPairingSettings() {
        localRouteMonitor.openBluetoothSettings()
    }

    /**
     * Toggles whether this device accepts controllers; the resulting port and flag reach the UI
     * through connectManager's flows.
     */
    fun setReceiverModeEnabled(enabled: Boolean) {
        connectManager.setReceiverModeEnabled(enabled)
    }

    /**
     * Dispatches on the transport kind of the chosen device. Choosing a local output ends any
     * remote session and asks the bridge to resume locally. A Cast choice clears the external
     * session without resuming local playback, and does nothing when castRouteId is null. A DLNA
     * choice requires a descriptor that was found by discovery. Failures are reported through
     * onFeedback.
     */
    fun selectDevice(
        device: OutputDeviceItem,
        onFeedback: (String) -> Unit
    ) {
        when (device.kind) {
            OutputTransportKind.PHONE_SPEAKER,
            OutputTransportKind.BLUETOOTH_SPEAKER,
            OutputTransportKind.BLUETOOTH_HEADPHONES,
            OutputTransportKind.CAR_AUDIO,
            OutputTransportKind.WIRED_AUDIO,
            OutputTransportKind.USB_AUDIO -> {
                disconnectRemoteIfNeeded(resumeLocal = true)
                localRouteMonitor.selectLocalDeviceOrOpenSwitcher(device)
            }
            OutputTransportKind.GOOGLE_CAST -> {
                device.castRouteId?.let {
                    clearExternalTarget(resumeLocal = false)
                    val found = googleCastManager.selectCastRoute(it)
                    if (!found) {
                        onFeedback("Dispositivo Google Cast não está mais disponível.")
                    }
                }
            }
            OutputTransportKind.DLNA_RENDERER -> {
                val descriptor = dlnaCastManager.getDescriptor(device.id)
                if (descriptor != null) {
                    connectToDlna(device, descriptor, onFeedback)
                } else {
                    onFeedback("Dispositivo DLNA não encontrado na rede.")
                }
            }
            OutputTransportKind.UPMUSIC_CONNECT -> {
                connectToUpMusicPeer(device, onFeedback)
            }
        }
    }

    fun disconnectRemoteToPhone() {
        disconnectRemoteIfNeeded(resumeLocal = true)
    }

    /**
     * Clamps the value to 0..1 (1.3 becomes 1.0) and sends it to the first active destination in
     * this order: Cast, DLNA, connect peer, local. The DLNA volume is stored before the network
     * call, so the UI updates at once. A peer's state changes only when the peer returns a
     * snapshot. The result fails only when handing the value on throws.
     */
    fun setVolume(fraction: Float): Result<Unit> = runCatching {
        val safe = fraction.coerceIn(0f, 1f)
        if (isGoogleCastActive) {
            googleCastManager.setCastVolume(safe)
            return@runCatching
        }
        val dlnaTarget = _externalTarget.value as? ActiveExternalTarget.Dlna
        if (dlnaTarget != null) {
            _externalTarget.value = dlnaTarget.copy(volume = safe)
            scope.launch { dlnaCastManager.setVolume(dlnaTarget.descriptor, safe) }
            return@runCatching
        }
        val connectTarget = _externalTarget.value as? ActiveExternalTarget.ConnectPeer
        if (connectTarget != null) {
            scope.launch {
                connectManager.sendCommandToPeer(
                    peer = connectTarget.device,
                    action = "volume",
                    volume = safe
                )?.takeIf { isActivePeer(connectTarget.device) }?.let { snapshot ->
                    _externalTarget.value = connectTarget.copy(lastSnapshot = snapshot)
                    transportBridge.onExternalRemoteStateSynced(snapshot)
                }
            }
            return@runCatching
        }
        localRouteMonitor.setMusicVolumeFraction(safe)
    }

    /**
     * Returns true when an external session takes the command and false when the caller should
     * handle it locally. A Cast route is not handled here. For DLNA, the flag flips only after the
     * renderer reports success, starting from the isPlaying value captured when this was called.
     */
    fun handleRemotePlayPauseToggle(): Boolean {
        when (val target = _externalTarget.value) {
            is ActiveExternalTarget.Dlna -> {
                scope.launch { RemotePlayPauseToggleTask(target, this@CastAndRouteCoordinator)() }
                return true
            }
            is ActiveExternalTarget.ConnectPeer -> {
                scope.launch {
                    val snapshot = connectManager.sendCommandToPeer(target.device, "toggle")
                    if (snapshot != null && isActivePeer(target.device)) {
                        _externalTarget.value = target.copy(lastSnapshot = snapshot)
                        transportBridge.onExternalRemoteStateSynced(snapshot)
                    }
                }
                return true
            }
            null -> return false
        }
    }

    /**
     * For DLNA, the requested position is recorded as the new position once the renderer accepts
     * the seek. The polling loop later replaces it with the position the renderer reports.
     */
    fun handleRemoteSeek(positionMs: Long): Boolean {
        when (val target = _externalTarget.value) {
            is ActiveExternalTarget.Dlna -> {
                scope.launch {
                    val success = dlnaCastManager.seekTo(target.descriptor, positionMs)
                    val current = activeDlna(target.descriptor)
                    if (success && current != null) {
                        val updated = current.copy(lastPositionMs = positionMs)
                        _externalTarget.value = updated
                        pushDlnaSnapshotToBridge(updated)
                    }
                }
                return true
            }
            is ActiveExternalTarget.ConnectPeer -> {
                scope.launch {
                    val snapshot = connectManager.sendCommandToPeer(
                        target.device,
                        "seek",
                        positionMs = positionMs
                    )
                    if (snapshot != null && isActivePeer(target.device)) {
                        _externalTarget.value = target.copy(lastSnapshot = snapshot)
                        transportBridge.onExternalRemoteStateSynced(snapshot)
                    }
                }
                return true
            }
            null -> return false
        }
    }

    /**
     * Only connect peers support next; with a DLNA session or no session this returns false and
     * the caller must act locally.
     */
    fun handleRemoteNext(): Boolean {
        val target = _externalTarget.value as? ActiveExternalTarget.ConnectPeer ?: return false
        scope.launch {
            val snapshot = connectManager.sendCommandToPeer(target.device, "next")
            if (snapshot != null && isActivePeer(target.device)) {
                _externalTarget.value = target.copy(lastSnapshot = snapshot)
                transportBridge.onExternalRemoteStateSynced(snapshot)
            }
        }
        return true
    }

    /**
     * Mirrors handleRemoteNext, using the "prev" command.
     */
    fun handleRemotePrevious(): Boolean {
        val target = _externalTarget.value as? ActiveExternalTarget.ConnectPeer ?: return false
        scope.launch {
            val snapshot = connectManager.sendCommandToPeer(target.device, "prev")
            if (snapshot != null && isActivePeer(target.device)) {
                _externalTarget.value = target.copy(lastSnapshot = snapshot)
                transportBridge.onExternalRemoteStateSynced(snapshot)
            }
        }
        return true
    }

    /**
     * Resends the current local track or queue to the active session by reconnecting to it. For
     * DLNA this needs a playing local track again, just as the first connection did.
     */
    fun handleNewLocalQueueOnExternalTarget(onFeedback: (String) -> Unit): Boolean {
        when (val target = _externalTarget.value) {
            is ActiveExternalTarget.Dlna -> {
                connectToDlna(target.device, target.descriptor, onFeedback)
                return true
            }
            is ActiveExternalTarget.ConnectPeer -> {
                connectToUpMusicPeer(target.device, onFeedback)
                return true
            }
            null -> return false
        }
    }

    /**
     * Requires a current local track that has a shareable URL, and otherwise stops with feedback
     * before changing anything. It then disconnects Cast, pauses local playback, sets the
     * connecting flag and starts the stream in the background. On success, the session starts as
     * playing, takes its duration from local metadata, pushes its state and begins polling.
     */
    private fun connectToDlna(
        device: OutputDeviceItem,
        descriptor: DlnaRendererDescriptor,
        onFeedback: (String) -> Unit
    ) {
        val localMeta = transportBridge.currentLocalTrackSnapshot()
        if (localMeta == null) {
            onFeedback("Dê play em uma música ou rádio antes de transmitir para ${device.name}.")
            return
        }
        val airPlayUrl = resolveShareableStreamUrl(localMeta)
        if (airPlayUrl.isNullOrBlank()) {
            onFeedback("Esta faixa não possui link compatível para transmissão DLNA.")
            return
        }

        googleCastManager.disconnectCast()
        transportBridge.pauseLocalPlayback()
        _isConnectingExternal.value = true
        val generation = ++externalSelectionGeneration
        scope.launch {
            val success = dlnaCastManager.playStream(
                descriptor = descriptor,
                streamUrl = airPlayUrl,
                title = localMeta.title,
                artist = localMeta.artist,
                album = localMeta.album,
                artworkUrl = localMeta.artworkUrl,
                isLive = localMeta.isLive
            )
            if (generation != externalSelectionGeneration) {
                // A renderer that started after the user chose another output is stopped again.
                if (success && activeDlna(descriptor) == null) {
                    dlnaCastManager.stop(descriptor)
                }
                return@launch
            }
            _isConnectingExternal.value = false
            if (success) {
                // Copies the device with isActive set, so the stored device differs from the
                // discovery list entry.
                val target = ActiveExternalTarget.Dlna(
                    device = device.copy(isActive = true),
                    descriptor = descriptor,
                    isPlaying = true,
                    lastDurationMs = localMeta.durationMs
                )
                val previous = _externalTarget.value
                if (previous != null && (previous as? ActiveExternalTarget.Dlna)?.descriptor != descriptor) {
                    clearExternalTarget(resumeLocal = false)
                }
                _externalTarget.value = target
                pushDlnaSnapshotToBridge(target)
                startRemoteSyncLoop()
                onFeedback("Transmitindo para ${device.name}")
            } else {
                onFeedback("Não foi possível iniciar a reprodução em ${device.name}.")
            }
        }
    }

    /**
     * The queue is captured before local playback is paused, labelled with this device's name.
     * Success depends only on the peer returning a snapshot.
     */
    private fun connectToUpMusicPeer(device: OutputDeviceItem, onFeedback: (String) -> Unit) {
        val queue = transportBridge.currentQueuePayload(connectManager.localDeviceLabel)
        externalSelectionGeneration++
        googleCastManager.disconnectCast()
        transportBridge.pauseLocalPlayback()
        _isConnectingExternal.value = true
        scope.launch {
            ConnectToUpMusicPeerTask(queue, this@CastAndRouteCoordinator, device, onFeedback)()
        }
    }

    // Non-HTTP sources are served to the renderer through the local LAN media server.
    internal fun resolveShareableStreamUrl(item: ConnectMediaItemPayload): String? {
        val direct = item.streamUrl.trim()
        return if (direct.startsWith("https://", true) || direct.startsWith("http://", true)) {
            direct
        } else {
            connectManager.buildLocalLanMediaUrl(item.id)
        }
    }

    /**
     * Cast is disconnected only while a Cast route is active; the external session is cleared in
     * every case.
     */
    private fun disconnectRemoteIfNeeded(resumeLocal: Boolean) {
        if (isGoogleCastActive) {
            googleCastManager.disconnectCast()
        }
        clearExternalTarget(resumeLocal)
    }

    /**
     * Clears the state first, so the sync loop and the handle methods stop seeing the old session.
     * Only then is the old device told to stop in the background. When resuming, the bridge gets
     * the last polled DLNA position or the peer's last snapshot position, which may be null.
     */
    internal fun clearExternalTarget(resumeLocal: Boolean) {
        remoteSyncJob?.cancel()
        remoteSyncJob = null
        externalSelectionGeneration++
        val previous = _externalTarget.value
        _externalTarget.value = null
        _isConnectingExternal.value = false
        when (previous) {
            is ActiveExternalTarget.Dlna -> {
                scope.launch { dlnaCastManager.stop(previous.descriptor) }
                if (resumeLocal) {
                    transportBridge.onRemoteSessionEnded(previous.lastPositionMs)
                }
            }
            is ActiveExternalTarget.ConnectPeer -> {
                scope.launch {
                    connectManager.sendCommandToPeer(previous.device, "disconnect")
                }
                if (resumeLocal) {
                    transportBridge.onRemoteSessionEnded(previous.lastSnapshot?.positionMs)
                }
            }
            null -> Unit
        }
    }

    // Polls the active external target until it is cleared or the job is cancelled.
    internal fun startRemoteSyncLoop() {
        // Cancels any earlier loop so that only one poller runs. The target is reread on each
        // pass, so the loop follows copies made by commands and exits once the target becomes
        // null. DLNA is polled every 1.2 s and peers every 1.0 s.
        remoteSyncJob?.cancel()
        remoteSyncJob = scope.launch {
            while (isActive) {
                val target = _externalTarget.value
                when (target) {
                    is ActiveExternalTarget.Dlna -> {
                        val state = dlnaCastManager.fetchPositionMs(target.descriptor)
                        val current = activeDlna(target.descriptor)
                        if (state != null && current != null) {
                            // A reported duration of 0 or less keeps the previous one. For
                            // example, a fetch of (30000, 0) with a stored duration of 180000
                            // keeps 180000.
                            val updated = current.copy(
                                lastPositionMs = state.first,
                                lastDurationMs = state.second.takeIf { it > 0L } ?: current.lastDurationMs
                            )
                            _externalTarget.value = updated
                            pushDlnaSnapshotToBridge(updated)
                        }
                        delay(1_200L)
                    }
                    is ActiveExternalTarget.ConnectPeer -> {
                        val snapshot = connectManager.fetchPeerState(target.device)
                        if (snapshot != null) {
                            _externalTarget.value = target.copy(lastSnapshot = snapshot)
                            transportBridge.onExternalRemoteStateSynced(snapshot)
                        }
                        delay(1_000L)
                    }
                    null -> break
                }
            }
        }
    }

    /**
     * Builds a snapshot from the local track's metadata plus the session's position, playing flag
     * and volume, and skips it when there is no local track. The host name is the renderer's name,
     * and a zero duration falls back to the local track's duration.
     */
    internal fun pushDlnaSnapshotToBridge(target: ActiveExternalTarget.Dlna) {
        val localMeta = transportBridge.currentLocalTrackSnapshot() ?: return
        val (radio, liveSub, _) = transportBridge.currentRadioAndLiveNames()
        transportBridge.onExternalRemoteStateSynced(
            ConnectRemoteStateSnapshot(
                deviceLabel = target.device.name,
                isPlaying = target.isPlaying,
                isLive = localMeta.isLive,
                trackId = localMeta.id,
                title = localMeta.title,
                artist = localMeta.artist,
                album = localMeta.album,
                artworkUrl = localMeta.artworkUrl,
                positionMs = target.lastPositionMs,
                durationMs = target.lastDurationMs.takeIf { it > 0L } ?: localMeta.durationMs,
                volume = target.volume,
                radioName = liveSub ?: radio
            )
        )
    }

    /**
     * Stops the polling loop, every manager and the scope; the external session is left as it
     * is.
     */
    fun release() {
        remoteSyncJob?.cancel()
        localRouteMonitor.stop()
        googleCastManager.release()
        dlnaCastManager.release()
        connectManager.release()
        scope.cancel()
    }

    /**
     * Although the fields are var, every update in this class builds a new instance with copy, so
     * the StateFlow sees a changed value.
     */
    internal sealed interface ActiveExternalTarget {
        /**
         * Volume starts at 0.75 until setVolume stores a new value; it is never read back from the
         * renderer.
         */
        data class Dlna(
            val device: OutputDeviceItem,
            val descriptor: DlnaRendererDescriptor,
            var isPlaying: Boolean = true,
            var volume: Float = 0.75f,
            var lastPositionMs: Long = 0L,
            var lastDurationMs: Long = 0L
        ) : ActiveExternalTarget

        /**
         * lastSnapshot is the most recent state the peer returned; it is used for the UI, the
         * bridge and the resume position.
         */
        data class ConnectPeer(
            val device: OutputDeviceItem,
            var lastSnapshot: ConnectRemoteStateSnapshot? = null
        ) : ActiveExternalTarget
    }
}
