package com.example.playback

import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import androidx.media3.session.MediaSessionService
import com.example.AppContainer
import com.example.UpMusicApp
import com.example.data.local.TrackEntity
import com.example.data.panel.ClientAuthState
import com.example.data.panel.PanelClientSessionManager
import com.example.data.panel.PanelGraph
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The app as the manifest starts it (UpMusicApp and its AppContainer), with the playback service
 * created and bound the way Android binds it for a MediaController: Robolectric hands bindService
 * the binder of the service it created. Tracks come from the stand-in panel. A session token is
 * saved first when asked for, the way the app stores one after a login.
 */
class PlaybackHarness(sessionToken: String? = null) {
    val app = RuntimeEnvironment.getApplication() as UpMusicApp

    init {
        if (sessionToken != null) PanelGraph.saveSessionToken(app, sessionToken)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(MemoryAndroidKeyStore())
    }

    var container: AppContainer = app.container
        private set
    var service: ServiceController<UpMusicPlaybackService> = startService()
        private set
    /** The container's controller, once its MediaController is connected (until then it keeps one deferred command only). */
    val controller: PlaybackController get() = container.playbackController.also { c -> until { c.mediaController != null } }

    /**
     * The session manager's auth state, which the tests put where a login leaves it: the stand-in
     * refuses every sign-in, and the app holds no test hook of its own.
     */
    @Suppress("UNCHECKED_CAST")
    val authState: MutableStateFlow<ClientAuthState>
        get() = PanelClientSessionManager::class.java.getDeclaredField("_authState").apply { isAccessible = true }
            .get(container.panelClientSessionManager) as MutableStateFlow<ClientAuthState>

    /** The session's own player, which the controller drives through its MediaController. */
    val player get() = service.get().mediaSession!!.player

    private fun startService(): ServiceController<UpMusicPlaybackService> {
        val created = Robolectric.buildService(UpMusicPlaybackService::class.java).create()
        val binder = created.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UpMusicPlaybackService::class.java), binder)
        return created
    }

    /** A restart: the service goes, then a new service and a new container (and so a new controller). */
    fun restart() {
        service.destroy()
        service = startService()
        container = AppContainer(app)
    }

    /** The panel's catalogue, synced into the database the way the app syncs it. */
    fun catalogue(vararg ids: Int): List<TrackEntity> = runBlocking {
        container.musicRepository.syncPanelCatalog(forceRefresh = false)
        val byId = container.musicRepository.getTracksByIds(ids.map { "panel:$it" })
        ids.map { byId.getValue("panel:$it") }
    }

    /**
     * Runs the main looper until the condition holds, while background threads (ExoPlayer, IO) work.
     * The looper's clock moves on by advanceMs a step: 0 settles a command without letting playback
     * progress, since the player's work is timed on that clock.
     */
    fun until(advanceMs: Long = 0, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
            Thread.sleep(10)
        }
    }

    /** Lets the player load and start. */
    fun playing() = until(advanceMs = 10) { player.isPlaying }

    companion object {
        fun awaitStandIn() = PanelGraph.awaitStandIn()
    }
}

/**
 * Robolectric's audio track counts every frame written as played at once, so a track ends as fast
 * as it is decoded. This one plays the written frames at the track's sample rate on the looper
 * clock, as a device does.
 */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var lastReadMs = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.elapsedRealtime()
        if (lastReadMs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) playedFrames += (now - lastReadMs) * track.sampleRate / 1000
        lastReadMs = now
        playedFrames = minOf(playedFrames, super.getPlaybackHeadPosition().toLong())
        return playedFrames.toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
    }
}

/** Robolectric has no "AndroidKeyStore"; this provider of that name keeps the keys it makes in memory. */
class MemoryAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory key store for tests") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            return SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
