/*
 * Discovers Google Cast media routes through the AndroidX MediaRouter, follows the Cast
 * framework's session lifecycle, and publishes the results as StateFlows: the device list, the
 * active route, a connecting flag and the receiver volume. start registers a router callback and
 * fetches the shared CastContext asynchronously, and from then on router and session callbacks all
 * funnel into refreshRoutes, which rebuilds the list from the router's routes and the connected
 * session. Most mutations are posted to the main-looper handler, so started, activeScanRunnable
 * and the router registration change only on the main thread. triggerDiscoveryBurst widens
 * discovery for a while and reverts it, and release undoes what start registered.
 */
package com.example.playback.cast

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local media-route discovery + selection for Google Cast receivers.
 */
class GoogleCastRouteManager(context: Context) {
    /**
     * Only the application context is kept, so the caller's context is not retained.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private val mediaRouter = MediaRouter.getInstance(appContext)

    /**
     * A route qualifies if it supports Cast with the default media receiver or generic remote
     * playback, and this same selector filters routes in refreshRoutes and disconnectCast.
     */
    private val routeSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
        .build()

    /**
     * True between start and release, and it keeps start from adding the router callback twice.
     */
    private var started = false
    /**
     * The pending revert from the latest discovery burst, kept so that a newer burst or release
     * can cancel it.
     */
    private var activeScanRunnable: Runnable? = null
    /**
     * Null until the async lookup in start succeeds, so all session-related calls before then fall
     * through the safe calls and do nothing.
     */
    private var castContext: CastContext? = null

    private val _castDevices = MutableStateFlow<List<OutputDeviceItem>>(emptyList())
    val castDevices: StateFlow<List<OutputDeviceItem>> = _castDevices.asStateFlow()

    private val _activeCastRoute = MutableStateFlow<OutputDeviceItem?>(null)
    val activeCastRoute: StateFlow<OutputDeviceItem?> = _activeCastRoute.asStateFlow()

    private val _isCastConnecting = MutableStateFlow(false)
    val isCastConnecting: StateFlow<Boolean> = _isCastConnecting.asStateFlow()

    /**
     * Value shown before any session reports a volume.
     */
    private val _castVolume = MutableStateFlow(0.75f) // 0.0 to 1.0
    val castVolume: StateFlow<Float> = _castVolume.asStateFlow()

    /**
     * Reads the volume from the current session, not from the callback, and clamps it to 0..1. If
     * there is no session or the read throws, the flow keeps its old value.
     */
    private val castDeviceListener = object : Cast.Listener() {
        override fun onVolumeChanged() {
            val session = runCatching { castContext?.sessionManager?.currentCastSession }.getOrNull()
            val volume = runCatching { session?.volume }.getOrNull() ?: return
            _castVolume.value = volume.toFloat().coerceIn(0f, 1f)
        }
    }

    /**
     * The connecting flag is set only on starting and resuming and is cleared on every outcome,
     * suspension included. Terminal events refresh so the list items' connecting and active states
     * follow.
     */
    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) {
            _isCastConnecting.value = true
            refreshRoutes()
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            _isCastConnecting.value = false
            attachCastVolumeListener(session)
            refreshRoutes()
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            _isCastConnecting.value = false
            refreshRoutes()
        }

        override fun onSessionEnding(session: CastSession) = Unit

        override fun onSessionEnded(session: CastSession, error: Int) {
            _isCastConnecting.value = false
            // Detaches the volume listener so an ended session no longer writes to the volume
            // flow.
            runCatching { session.removeCastListener(castDeviceListener) }
            refreshRoutes()
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
            _isCastConnecting.value = true
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            _isCastConnecting.value = false
            attachCastVolumeListener(session)
            refreshRoutes()
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            _isCastConnecting.value = false
            refreshRoutes()
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            _isCastConnecting.value = false
        }
    }

    /**
     * Any route change rebuilds the whole list. Unselection also clears connecting, because a
     * deselected route cannot still be mid-connection.
     */
    private val routerCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) = refreshRoutes()
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = refreshRoutes()
        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) {
            _isCastConnecting.value = false
            refreshRoutes()
        }
    }

    /**
     * On repeat calls the callback gets the cached context at once. The first call gets it only
     * after the async lookup, which also refreshes again so that session-derived state shows up.
     */
    fun start(onCastContextReady: (CastContext) -> Unit = {}) {
        mainHandler.post {
            if (!started) {
                started = true
                mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
                runCatching {
                    castContext?.sessionManager?.addSessionManagerListener(sessionListener, CastSession::class.java)
                }
            }
            castContext?.let {
                onCastContextReady(it)
            } ?: runCatching {
                CastContext.getSharedInstance(appContext, ContextCompat.getMainExecutor(appContext))
                    .addOnSuccessListener {
                        castContext = it
                        if (started) runCatching {
                            it.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
                        }
                        // Picks up a session that was already running, so the volume is current
                        // without waiting for a session event.
                        it.sessionManager.currentCastSession?.let { has -> attachCastVolumeListener(has) }
                        onCastContextReady(it)
                        refreshRoutes()
                    }
            }
            refreshRoutes()
        }
    }

    /** Requests active discovery for [durationMs], then restores the regular router callback. */
    fun triggerDiscoveryBurst(durationMs: Long = 10_000L) {
        mainHandler.post {
            if (!started) return@post
            // Cancelling the earlier revert makes overlapping bursts extend the scan: a 10s burst
            // at t=0 followed by another at t=5s reverts at t=15s.
            activeScanRunnable?.let { mainHandler.removeCallbacks(it) }
            mediaRouter.removeCallback(routerCallback)
            mediaRouter.addCallback(
                routeSelector,
                routerCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN or MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY,
            )
            val stopRunnable = Runnable {
                // After release the revert does nothing, so the callback is not registered again
                // after teardown.
                if (started) {
                    mediaRouter.removeCallback(routerCallback)
                    mediaRouter.addCallback(routeSelector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
                }
            }
            activeScanRunnable = stopRunnable
            mainHandler.postDelayed(stopRunnable, durationMs)
            refreshRoutes()
        }
    }

    /**
     * Returns false if the id is not among the router's current routes. Otherwise it marks
     * connecting right away and posts the selection, so true means requested, not connected.
     */
    fun selectCastRoute(routeId: String): Boolean {
        val target = mediaRouter.routes.firstOrNull { it.id == routeId } ?: return false
        _isCastConnecting.value = true
        mainHandler.post { mediaRouter.selectRoute(target) }
        return true
    }

    fun disconnectCast() {
        mainHandler.post {
            _isCastConnecting.value = false
            // Passing true asks the Cast framework to stop casting on the receiver as well as
            // ending the local session.
            runCatching { castContext?.sessionManager?.endCurrentSession(true) }
            runCatching {
                val selected = mediaRouter.selectedRoute
                // Falls back to the default route only when the selected route is a
                // Cast-qualifying one, leaving other selected routes untouched.
                if (!selected.isDefault && selected.matchesSelector(routeSelector)) {
                    mediaRouter.selectRoute(mediaRouter.defaultRoute)
                }
            }
            refreshRoutes()
        }
    }

    /**
     * The flow is updated before the posted write, so the UI moves at once; for example, 1.4f is
     * stored as 1.0. With no session, the write is skipped but the flow keeps the new value.
     */
    fun setCastVolume(fraction: Float) {
        val vol = fraction.coerceIn(0f, 1f)
        _castVolume.value = vol
        mainHandler.post {
            runCatching {
                castContext?.sessionManager?.currentCastSession?.volume = vol.toDouble()
            }
        }
    }

    /**
     * Recomputes the list from scratch each time, reading the router selection and session
     * defensively so that a throwing lookup yields null instead of failing.
     */
    fun refreshRoutes() {
        val selected = runCatching { mediaRouter.selectedRoute }.getOrNull()
        val activeSession = runCatching { castContext?.sessionManager?.currentCastSession }.getOrNull()
        val connectedSession = activeSession?.takeIf { it.isConnected }

        val cast = mediaRouter.routes
            .filter { route ->
                !route.isDefault && route.isEnabled && route.matchesSelector(routeSelector)
            }
            .distinctBy { it.id }
            .map { route: MediaRouter.RouteInfo ->
                val selectedByRouter = selected?.id == route.id
                // The session's device is matched to a route by display name, so two routes with
                // the same name would both count as active.
                val selectedBySession = connectedSession?.castDevice?.friendlyName == route.name
                val isActive = selectedByRouter || selectedBySession
                // Rejects an active match found only by name when no session is connected. That
                // happens when the route's name is null and the session side is null too, making
                // the comparison true.
                val targetedForConnection = isActive && (
                    connectedSession != null || selected?.id == route.id
                )
                // Only the active item shows connecting, so a route requested through
                // selectCastRoute shows it only once the router reports it selected.
                val showConnecting = isActive && _isCastConnecting.value
                OutputDeviceItem(
                    id = "cast:${route.id}",
                    name = route.name.orEmpty().ifBlank { "Google Cast" },
                    subtitle = route.description.orEmpty().ifBlank {
                        "Google Cast • Wi-Fi"
                    },
                    kind = OutputTransportKind.GOOGLE_CAST,
                    isActive = targetedForConnection,
                    isConnecting = showConnecting,
                    castRouteId = route.id,
                )
            }

        _castDevices.value = cast

        // Falls back to a synthetic entry when a session is connected but no listed route matches it.
        val activeCastDeviceName = connectedSession?.castDevice?.friendlyName
        // Takes the first active item. If none matched but a connected session has a device name,
        // it falls back to a synthetic entry that has no routeId.
        _activeCastRoute.value = cast.firstOrNull { it.isActive }
            ?: activeCastDeviceName?.let { name ->
                OutputDeviceItem(
                    id = "cast:active",
                    name = name,
                    subtitle = "Google Cast • Wi-Fi",
                    kind = OutputTransportKind.GOOGLE_CAST,
                    isActive = true,
                )
            }
    }

    /**
     * Removing before adding keeps at most one registration when start and a session event both
     * attach to the same session. It also seeds the flow with that session's volume.
     */
    private fun attachCastVolumeListener(session: CastSession) {
        runCatching {
            session.removeCastListener(castDeviceListener)
            session.addCastListener(castDeviceListener)
            _castVolume.value = session.volume.toFloat().coerceIn(0f, 1f)
        }
    }

    /**
     * Cancels the pending burst revert and unregisters the router callback and session listener,
     * while castContext itself stays cached.
     */
    fun release() {
        mainHandler.post {
            activeScanRunnable?.let { mainHandler.removeCallbacks(it) }
            activeScanRunnable = null
            if (started) {
                started = false
                runCatching { mediaRouter.removeCallback(routerCallback) }
            }
            runCatching {
                castContext?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
            }
        }
    }
}
