/*
 * Lets this device act as a LAN playback receiver and also find and control other receivers of the
 * same kind. Turning receiver mode on starts the local server and registers it over DNS-SD under a
 * sanitized, token-tagged name. Discovery finds other instances, resolves them one at a time
 * through a queue guarded by resolveLock, and publishes them as a sorted peer list. Controller
 * calls post or get JSON on a resolved peer's host and port and return null on any failure;
 * release() stops both discovery and advertising.
 */
package com.example.playback.cast

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.example.data.panel.DeviceIdentityProvider
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class UpMusicConnectManager(
    context: Context,
    baseHttpClient: OkHttpClient,
    delegate: ConnectServerDelegate
) {
    private val appContext: Context = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * The resolve callback publishes peers through this scope, so peer-list updates reach _peers
     * on the main thread. SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Built from the base client so it keeps that client's configuration, with short timeouts so
     * an unreachable peer fails within seconds rather than hanging a controller call.
     */
    private val lanHttpClient: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()
    private val server = UpMusicConnectServer(delegate)
    /**
     * A fresh six-character token per instance keeps two devices with the same model label apart,
     * e.g. "Model X [3f9a1c]".
     */
    private val instanceToken = UUID.randomUUID().toString().take(6)
    val localDeviceLabel: String = DeviceIdentityProvider.resolveDeviceModel()
    /**
     * Square brackets survive sanitizing so that peers can strip the token again with
     * TAG_SUFFIX_REGEX.
     */
    private val advertisedServiceName = sanitizeNsdName("$localDeviceLabel [$instanceToken]")

    private var registrationListener: NsdManager.RegistrationListener? = null
    /**
     * The name the system confirmed at registration, which can differ from advertisedServiceName
     * if the system renames it; both names are checked to skip this device's own service.
     */
    private var registeredServiceName: String? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Keyed by service name, so a re-resolved service replaces its old entry; concurrent because
     * resolve callbacks write it while other callbacks remove or clear entries.
     */
    private val discoveredPeers = ConcurrentHashMap<String, OutputDeviceItem>()
    private val resolveLock = Any()
    /**
     * Guarded by resolveLock together with isResolving, which stays true while a resolveService
     * call is outstanding.
     */
    private val pendingResolveQueue = ArrayDeque<NsdServiceInfo>()
    private var isResolving = false

    private val _peers = MutableStateFlow<List<OutputDeviceItem>>(emptyList())
    val peers: StateFlow<List<OutputDeviceItem>> = _peers.asStateFlow()

    /**
     * Restored from preferences so receiver mode survives restarts; init restarts advertising when
     * it was left on.
     */
    private val _receiverModeEnabled = MutableStateFlow(prefs.getBoolean(KEY_RECEIVER_MODE_ENABLED, false))
    val receiverModeEnabled: StateFlow<Boolean> = _receiverModeEnabled.asStateFlow()

    /**
     * Zero means no server is listening.
     */
    private val _receiverPort = MutableStateFlow(0)
    val receiverPort: StateFlow<Int> = _receiverPort.asStateFlow()

    init {
        if (_receiverModeEnabled.value) {
            startAdvertising()
        }
    }

    /**
     * The choice is persisted and published before the server is started or stopped.
     */
    fun setReceiverModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_RECEIVER_MODE_ENABLED, enabled).apply()
        _receiverModeEnabled.value = enabled
        if (enabled) {
            startAdvertising()
        } else {
            stopAdvertising()
        }
    }

    /**
     * Does nothing when NSD is unavailable or a discovery listener is already set.
     */
    fun startDiscovery() {
        val manager = nsdManager ?: return
        if (discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Skips this device's own advertisement under either its requested or its
                // registered name.
                if (serviceInfo.serviceName == advertisedServiceName || serviceInfo.serviceName == registeredServiceName) return
                enqueueResolve(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                discoveredPeers.remove(serviceInfo.serviceName)
                publishPeerList()
            }

            override fun onDiscoveryStopped(serviceType: String) {
                if (discoveryListener === this) discoveryListener = null
            }

            // Clearing the listener lets a later startDiscovery call try again.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                runCatching { manager.stopServiceDiscovery(this) }
                discoveryListener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (discoveryListener === this) discoveryListener = null
            }
        }
        discoveryListener = listener
        // The listener is stored before the call so callbacks already see it; a thrown exception
        // resets it so discovery can be retried.
        runCatching { manager.discoverServices(NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { discoveryListener = null }
    }

    /**
     * Publishes an empty list before restarting, so stale peers disappear until they are found
     * again.
     */
    fun refreshDiscovery() {
        stopDiscovery()
        discoveredPeers.clear()
        publishPeerList()
        startDiscovery()
    }

    /**
     * The field is cleared before the system confirms the stop, so onDiscoveryStopped finds
     * another listener (or none) and leaves the field alone.
     */
    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        discoveryListener = null
        runCatching { nsdManager?.stopServiceDiscovery(listener) }
    }

    /**
     * Returns null when the peer lacks a host or port, on a non-2xx reply, or on any exception;
     * runs on IO because execute() blocks.
     */
    suspend fun loadPlaybackOnPeer(
        peer: OutputDeviceItem,
        payload: ConnectLoadPayload
    ): ConnectRemoteStateSnapshot? = withContext(Dispatchers.IO) {
        val host = peer.connectHost ?: return@withContext null
        val port = peer.connectPort ?: return@withContext null
        val endpoint = "http://$host:$port/connect/load"
        val body = UpMusicConnectServer.loadPayloadToJson(payload)
            .toRequestBody(JSON_MEDIA_TYPE)
        runCatching {
            lanHttpClient.newCall(Request.Builder().url(endpoint).post(body).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // A missing body is passed to the parser as an empty string.
                UpMusicConnectServer.parseStateJson(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }

    suspend fun sendCommandToPeer(
        peer: OutputDeviceItem,
        action: String,
        positionMs: Long? = null,
        volume: Float? = null
    ): ConnectRemoteStateSnapshot? = withContext(Dispatchers.IO) {
        val host = peer.connectHost ?: return@withContext null
        val port = peer.connectPort ?: return@withContext null
        val endpoint = "http://$host:$port/connect/command"
        // Optional fields are left out when null rather than sent as zero, and volume is stored as
        // a double.
        val payload = JSONObject().apply {
            put("controllerName", localDeviceLabel)
            put("action", action)
            positionMs?.let { put("positionMs", it) }
            volume?.let { put("volume", it.toDouble()) }
        }.toString()
        runCatching {
            lanHttpClient.newCall(
                Request.Builder()
                    .url(endpoint)
                    .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                    .build()
            ).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                UpMusicConnectServer.parseStateJson(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }

    suspend fun fetchPeerState(peer: OutputDeviceItem): ConnectRemoteStateSnapshot? = withContext(Dispatchers.IO) {
        val host = peer.connectHost ?: return@withContext null
        val port = peer.connectPort ?: return@withContext null
        val endpoint = "http://$host:$port/connect/state"
        runCatching {
            lanHttpClient.newCall(Request.Builder().url(endpoint).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                UpMusicConnectServer.parseStateJson(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }

    fun buildLocalLanMediaUrl(trackId: String): String? {
        val port = server.listeningPort.takeIf { it > 0 } ?: server.start().also { started ->
            _receiverPort.value = started
        }.takeIf { it > 0 } ?: return null
        val ip = resolveLocalIpv4Address() ?: return null
        return "http://$ip:$port/connect/media/$trackId"
    }

    /**
     * The server is started and its port published even when NSD is missing, and registration
     * happens at most once while a listener is set.
     */
    private fun startAdvertising() {
        val startedPort = server.start()
        _receiverPort.value = startedPort
        if (startedPort <= 0) return
        val manager = nsdManager ?: return
        if (registrationListener != null) return
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = advertisedServiceName
            serviceType = NSD_SERVICE_TYPE
            port = startedPort
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                registeredServiceName = serviceInfo.serviceName
            }

            // Clearing the listener lets the next enable attempt register again.
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                registrationListener = null
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                registeredServiceName = null
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        }
        registrationListener = listener
        runCatching { manager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { registrationListener = null }
    }

    /**
     * Local state is cleared before unregistering, so the server stops and the port reads zero
     * even if unregistering fails.
     */
    private fun stopAdvertising() {
        val listener = registrationListener
        registrationListener = null
        registeredServiceName = null
        if (listener != null) {
            runCatching { nsdManager?.unregisterService(listener) }
        }
        server.stop()
        _receiverPort.value = 0
    }

    /**
     * Only the first enqueue starts the resolve chain; later ones append and wait their turn.
     */
    private fun enqueueResolve(serviceInfo: NsdServiceInfo) {
        synchronized(resolveLock) {
            pendingResolveQueue.addLast(serviceInfo)
            if (!isResolving) {
                isResolving = true
                resolveNextLocked()
            }
        }
    }

    // Caller must hold resolveLock; queued services are resolved one after another.
    private fun resolveNextLocked() {
        // An empty queue ends the chain, so the next enqueue starts it again.
        val next = pendingResolveQueue.removeFirstOrNull()
        if (next == null) {
            isResolving = false
            return
        }
        val manager = nsdManager ?: run {
            isResolving = false
            return
        }
        // Every outcome (failure, success or a thrown exception) calls resolveNextLocked again, so
        // the queue keeps draining. The onFailure path runs while the caller still holds the lock,
        // which synchronized allows to re-enter.
        runCatching {
            manager.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    synchronized(resolveLock) { resolveNextLocked() }
                }

                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    // On API 34 and later the full address list is used, preferring IPv4; older
                    // releases expose a single host.
                    val rawHost = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        val addresses = resolved.hostAddresses
                        addresses.firstOrNull { it is Inet4Address }?.hostAddress
                            ?: addresses.firstOrNull()?.hostAddress
                    } else {
                        resolved.host?.hostAddress
                    }
                    // IPv6 literals are bracketed so they fit into URLs, e.g. "fe80::1" becomes
                    // "[fe80::1]".
                    val host = rawHost?.let { if (it.contains(':')) "[$it]" else it }
                    val port = resolved.port
                    // The self check is repeated because registeredServiceName may have been set
                    // after this service was found.
                    if (!host.isNullOrBlank() && port > 0 && resolved.serviceName != advertisedServiceName && resolved.serviceName != registeredServiceName) {
                        // "Model X [3f9a1c]" becomes "Model X"; a name that ends up blank falls
                        // back to the default label.
                        val humanName = resolved.serviceName
                            .replace(TAG_SUFFIX_REGEX, "")
                            .trim()
                            .ifBlank { "Up Music" }
                        discoveredPeers[resolved.serviceName] = OutputDeviceItem(
                            id = "connect:$host:$port",
                            name = humanName,
                            subtitle = "Up Music Connect • Wi-Fi ($host)",
                            kind = OutputTransportKind.UPMUSIC_CONNECT,
                            isActive = false,
                            connectHost = host,
                            connectPort = port
                        )
                        // Publishing is moved onto the main scope because this callback runs on a
                        // thread the system chooses.
                        scope.launch {
                            publishPeerList()
                        }
                    }
                    synchronized(resolveLock) { resolveNextLocked() }
                }
            })
        }.onFailure {
            synchronized(resolveLock) { resolveNextLocked() }
        }
    }

    private fun publishPeerList() {
        // Sorting is case-insensitive, so "alpha" comes before "Beta".
        _peers.value = discoveredPeers.values.sortedBy { it.name.lowercase() }
    }

    fun release() {
        stopDiscovery()
        stopAdvertising()
    }

    companion object {
        private const val KEY_RECEIVER_MODE_ENABLED = "receiver_mode_enabled"
        private const val NSD_SERVICE_TYPE = "_upmusic-connect._tcp."
        private const val PREFS_NAME = "upmusic_connect_prefs"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        // Matches the " [token]" suffix appended to advertised service names.
        private val TAG_SUFFIX_REGEX = Regex("""\s*\[[A-Za-z0-9-]+]\s*$""")

        internal fun sanitizeNsdName(raw: String): String {
            // Keeps letters, digits, spaces, dots, brackets and hyphens, then trims and caps the
            // length at 58, e.g. "Model X (Lite) [3f9a1c]" becomes "Model X Lite [3f9a1c]".
            val clean = raw.replace(Regex("""[^A-Za-z0-9 .\[\]-]"""), "").trim().take(58)
            return clean.ifBlank { "Up Music" }
        }

        /**
         * Returns the first site-local IPv4 address on an interface that is up and not loopback,
         * in the order the system lists them; any exception yields null.
         */
        private fun resolveLocalIpv4Address(): String? {
            return runCatching {
                val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
                interfaces.asSequence()
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.inetAddresses.asSequence() }
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
                    ?.hostAddress
            }.getOrNull()
        }
    }
}
