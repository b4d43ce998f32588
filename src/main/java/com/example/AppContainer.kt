/*
 * Builds the app's shared services once per process and wires them together, each created lazily
 * on first access. The panel HTTP client, the Retrofit panel API and the session manager depend on
 * each other, so providers passed as lambdas keep that dependency from being resolved at
 * construction time. Playback, repository, offline vault and cloud sync share one Room DAO source
 * and one OkHttp client. Playback and cast are cross-linked after construction.
 */
package com.example

import android.app.Application
import com.example.data.local.UpMusicDatabase
import com.example.data.offline.OfflineVaultManager
import com.example.data.panel.CloudLibrarySyncManager
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.SubscriptionExpiryReminderManager
import com.example.data.panel.UpMusicNetworkHeaders
import com.example.data.panel.UpMusicPanelApi
import com.example.data.panel.UpMusicPanelSource
import com.example.data.repository.MusicRepository
import com.example.data.search.SearchHistoryStore
import com.example.data.stats.ListeningStatsStore
import com.example.playback.AudioEffectsEngine
import com.example.playback.GestureControlEngine
import com.example.playback.PlaybackController
import com.example.playback.cast.CastAndRouteCoordinator
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

class AppContainer(application: Application) {
    /**
     * Private so that other services receive the DAO through their constructors rather than
     * reaching the database directly.
     */
    private val database by lazy { UpMusicDatabase.create(application) }

    val panelClientSessionManager by lazy {
        // panelApi is passed as a lambda because panelApi needs mediaOkHttpClient, whose
        // interceptor reads this manager; an eager reference would make the lazy initializers
        // recurse into each other.
        PanelClientSessionManager(context = application, apiProvider = { panelApi })
    }

    val subscriptionExpiryReminderManager by lazy {
        SubscriptionExpiryReminderManager(context = application)
    }

    /**
     * Takes the host from the panel base URL for the interceptor. If the URL cannot be parsed, the
     * literal host is used instead.
     */
    private val panelHost: String =
        "https://panel.example/api/apk/v1/".toHttpUrlOrNull()?.host ?: "panel.example"

    val mediaOkHttpClient: OkHttpClient by lazy {
        // The session manager is referenced only inside provider lambdas, so building this client
        // does not construct the session manager.
        val upMusicInterceptor = UpMusicNetworkHeaders.createInterceptor(
            panelHost,
            apkKeyProvider = { "" },
            bearerTokenProvider = { panelClientSessionManager.currentBearerToken() },
            deviceIdProvider = { panelClientSessionManager.resolveDeviceId() },
        )
        // The same client serves media downloads and panel calls, so both share these timeouts and
        // the auth interceptor.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(upMusicInterceptor)
            .build()
    }

    val panelApi: UpMusicPanelApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://panel.example/api/apk/v1/")
            .client(mediaOkHttpClient)
            .build()
            .create(UpMusicPanelApi::class.java)
    }

    /**
     * Takes a provider instead of the client, so the HTTP stack is built only when the vault first
     * needs it.
     */
    val offlineVaultManager by lazy {
        OfflineVaultManager(
            context = application,
            okHttpProvider = { mediaOkHttpClient }
        )
    }

    val panelSource by lazy {
        UpMusicPanelSource(panelApi)
    }

    val cloudLibrarySyncManager by lazy {
        CloudLibrarySyncManager(
            context = application,
            dao = database.upMusicDao(),
            apiProvider = { panelApi },
            sessionManager = panelClientSessionManager
        )
    }

    val musicRepository by lazy {
        MusicRepository(
            context = application,
            dao = database.upMusicDao(),
            panelSource = panelSource,
            offlineVaultManager = offlineVaultManager,
            cloudLibrarySyncManager = cloudLibrarySyncManager
        )
    }

    val audioEffectsEngine by lazy { AudioEffectsEngine(application) }
    val gestureControlEngine by lazy { GestureControlEngine(application) }
    val listeningStatsStore by lazy { ListeningStatsStore(application) }
    val searchHistoryStore by lazy { SearchHistoryStore(application) }

    /**
     * Reading this property also registers the play and revoke listeners and attaches gestures.
     * Those hooks do not exist until something first touches playbackController.
     */
    val playbackController by lazy {
        PlaybackController(
            context = application,
            repository = musicRepository,
            offlineVaultManager = offlineVaultManager,
            listeningStatsStore = listeningStatsStore
        ).apply {
            setOnTrackPlayedListener { songId: String ->
                musicRepository.reportPanelTrackPlay(songId)
                // Runs after the play report, on every track-played event, and passes the same
                // song id.
                panelClientSessionManager.sendHeartbeat(trackPlayed = true, trackId = songId)
            }
            // Stop playback as soon as the panel revokes access
            panelClientSessionManager.setAccessRevokedListener { pause() }
            attachGestureControlEngine(gestureControlEngine)
        }
    }

    val castCoordinator: CastAndRouteCoordinator by lazy {
        // The coordinator is attached back into playbackController inside also. Until
        // castCoordinator is first read, the controller has no cast coordinator.
        CastAndRouteCoordinator(
            context = application,
            httpClient = mediaOkHttpClient,
            transportBridge = playbackController.createTransportBridge()
        ).also { coordinator ->
            playbackController.attachCastCoordinator(coordinator)
        }
    }
}
