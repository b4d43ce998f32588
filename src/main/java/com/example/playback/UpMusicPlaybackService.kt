/*
 * Runs background music playback as a Media3 library session. onCreate builds an ExoPlayer whose
 * media sources read through a vault-aware data source layer, attaches effects, crossfade and the
 * Android Auto browse tree, then publishes the session. Controllers' browse, search and
 * item-resolution requests go to UpMusicLibraryCallback, which runs the library work on
 * serviceScope and completes SettableFutures. When a Cast session is available, the queue,
 * position, repeat and shuffle state move from the local player to a CastPlayer and the session is
 * pointed at it. onDestroy saves the position first and then releases players and helpers in a
 * fixed order.
 */
package com.example.playback

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.media3.cast.CastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.example.AppContainer
import com.example.MainActivity
import com.example.R
import com.example.UpMusicApp
import com.example.data.offline.OfflineVaultManager
import com.google.android.gms.cast.framework.CastContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class UpMusicPlaybackService : MediaLibraryService() {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings; IO dispatch keeps
     * repository and library calls off the main thread, and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null before onCreate and after onDestroy, so every caller goes through a safe call instead
     * of assuming a live session.
     */
    internal var mediaSession: MediaLibrarySession? = null
    private var localPlayer: ExoPlayer? = null
    private var castPlayer: CastPlayer? = null
    private var crossfadeController: com.example.playback.CrossfadeController? = null
    private var audioEffectsEngine: AudioEffectsEngine? = null
    private var autoLibrary: AndroidAutoMediaLibrary? = null
    /**
     * Set first thing in onDestroy so the asynchronous Cast initialisation can tell the service is
     * gone and skip creating a CastPlayer.
     */
    internal var isServiceDestroyed = false

    override fun onCreate() {
        super.onCreate()

        // The same music/media attributes go to both the ExoPlayer and the crossfade controller;
        // passing true to the builder below makes ExoPlayer manage audio focus itself.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        val upApp = application as UpMusicApp
        val appContainer = upApp.container
        val okHttpDataSourceFactory = OkHttpDataSource.Factory(appContainer.mediaOkHttpClient)
            .setUserAgent("UpMusic-Android/1.0")

        // DefaultDataSource handles local schemes such as file and content itself and hands
        // http(s) to the OkHttp factory, which shares the app container's client.
        val defaultDataSourceFactory = DefaultDataSource.Factory(this, okHttpDataSourceFactory)
        // The vault-aware layer sits on top of everything, and because the resulting
        // mediaSourceFactory is given to both the player and the crossfade controller, all their
        // reads go through it.
        val vaultAwareDataSourceFactory = UpMusicDataSourceFactory(defaultDataSourceFactory, appContainer.offlineVaultManager)
        val mediaSourceFactory = DefaultMediaSourceFactory(vaultAwareDataSourceFactory)

        // Argument order is min buffer, max buffer, buffer needed to start playback and buffer
        // needed after a rebuffer: 15 s, 50 s, 1.5 s and 3 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 50000, 1500, 3000)
            .build()

        // Pauses when audio becomes noisy, such as headphones being unplugged, and network wake
        // mode holds CPU and Wi-Fi locks while streaming.
        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        localPlayer = exoPlayer
        val effectsEngine = appContainer.audioEffectsEngine
        audioEffectsEngine = effectsEngine
        // Effects attach here only if the player already has an audio session id; PlaybackListener
        // also receives the engine and this service.
        if (exoPlayer.audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
            effectsEngine.attachToAudioSession(exoPlayer.audioSessionId)
        }
        exoPlayer.addListener(OnCreatePlayerListener(effectsEngine, this))
        crossfadeController = com.example.playback.CrossfadeController(this, exoPlayer, mediaSourceFactory, audioAttributes)
        // The authorization check is passed as a lambda, so the Auto library runs
        // ensureClientAuthorized at request time rather than once at startup.
        autoLibrary = AndroidAutoMediaLibrary(this, appContainer.musicRepository, appContainer.offlineVaultManager, PlaybackSessionStore(this), { ensureClientAuthorized(appContainer) })

        // Pending intent that brings the user back to the app
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // autoLibrary is non-null here because it was assigned just above.
        mediaSession = MediaLibrarySession.Builder(
            this,
            exoPlayer,
            UpMusicLibraryCallback(autoLibrary!!)
        ).setSessionActivity(pendingIntent).build()

        // Runs after the session exists, because both the playlist observers and Cast
        // initialisation use mediaSession.
        observeLibraryChangesForAndroidAuto(appContainer)
        initGoogleCastPlayer(exoPlayer, appContainer.offlineVaultManager)
    }

    /**
     * Returns true without a network call when access is already allowed, and false when there is
     * no saved token. Otherwise it asks for the session status, and any exception from that check
     * becomes false.
     */
    private suspend fun ensureClientAuthorized(appContainer: AppContainer): Boolean {
        val panelClientSessionManager = appContainer.panelClientSessionManager
        if (panelClientSessionManager.isAccessAllowed()) return true
        if (!panelClientSessionManager.hasSavedToken()) return false
        return runCatching { panelClientSessionManager.checkSessionStatus(false) }.getOrDefault(false)
    }

    /**
     * Starts three independent collectors, on the playlists, the downloads and the favourites;
     * each later change invalidates the browse nodes that show it (the first emission is the state
     * already present and is skipped).
     */
    private fun observeLibraryChangesForAndroidAuto(appContainer: AppContainer) {
        val repository = appContainer.musicRepository
        serviceScope.launch { PlaylistSummaryTextFlow(repository.playlistSummaries).distinctUntilChanged().drop(1).collect(AndroidAutoPlaylistsCollector(this@UpMusicPlaybackService)) }
        serviceScope.launch { repository.downloadedTracks.map { it.size }.distinctUntilChanged().drop(1).collect(ChildrenChangedCollector(this@UpMusicPlaybackService)) }
        serviceScope.launch { AndroidAutoFavoritesObserver(repository, this@UpMusicPlaybackService).observe() }
    }

    /**
     * Blank ids, null ids and live radio items get an empty layout, so no favorite button is
     * shown. For anything else the favorite flag is read from the repository on serviceScope
     * before the button is built.
     */
    internal fun refreshFavoriteCustomButton(mediaId: String?) {
        if (mediaId.isNullOrBlank() || mediaId.startsWith("live_radio:")) {
            mediaSession?.setCustomLayout(emptyList())
            return
        }
        val appContainer = (application as UpMusicApp).container
        serviceScope.launch {
            refreshFavoriteCustomButtonFor(appContainer, mediaId)
        }
    }

    /**
     * Called from IO coroutines as well as directly, and returns quietly when the session is
     * already released. The button sends ACTION_TOGGLE_FAVORITE, which onConnect grants to every
     * controller, and its label flips between the favorite and unfavorite strings.
     */
    internal fun applyFavoriteCustomLayout(isFavorite: Boolean) {
        val session = mediaSession ?: return
        val favoriteCommand = SessionCommand(ACTION_TOGGLE_FAVORITE, Bundle.EMPTY)
        // Heart icon codepoints: outlined variant while favorited, filled variant otherwise
        val favoriteButton = CommandButton.Builder(
            if (isFavorite) 0xfe87d else 0xe87d
        )
            .setDisplayName(
                getString(
                    if (isFavorite) R.string.auto_action_unfavorite else R.string.auto_action_favorite
                )
            )
            .setSessionCommand(favoriteCommand)
            .setEnabled(true)
            .build()
        session.setCustomLayout(listOf(favoriteButton))
    }

    /**
     * Any exception while forwarding the resolved Auto selection to the playback controller is
     * swallowed, so the caller's playback path continues.
     */
    internal fun notifyControllerOfAutoSelection(resolved: ResolvedAutoPlayback) {
        runCatching {
            val appContainer = (application as UpMusicApp).container
            appContainer.playbackController.syncExternalAutoPlayback(resolved)
        }
    }

    /**
     * CastContext is obtained asynchronously on the main executor, and any failure there or in the
     * CastPlayer constructor leaves castPlayer null and playback local. If a Cast session already
     * exists when the context resolves, playback moves to it immediately and the session is
     * pointed at the CastPlayer.
     */
    private fun initGoogleCastPlayer(exoPlayer: ExoPlayer, vaultManager: OfflineVaultManager) {
        runCatching {
            val castContext = CastContext.getSharedInstance(this, ContextCompat.getMainExecutor(this))
            castContext.addOnSuccessListener { context ->
                if (isServiceDestroyed) return@addOnSuccessListener
                val player = runCatching { CastPlayer(context) }.getOrNull() ?: return@addOnSuccessListener
                castPlayer = player
                player.setSessionAvailabilityListener(
                    CastSessionListener(this, exoPlayer, player, vaultManager)
                )
                if (player.isCastSessionAvailable) {
                    transferPlayback(exoPlayer, player, true, vaultManager)
                    mediaSession?.player = player
                }
            }
        }
    }

    /**
     * All state is captured before pause and clearMediaItems, because clearing resets the source's
     * index and position. For example, with 5 items, index 3 and 42000 ms while playing, the
     * target gets the 5 rewritten items at index 3 and 42000 ms, then plays. An index of -1 from
     * an empty player becomes 0, live items always restart at 0, and an empty source leaves the
     * target untouched.
     */
    internal fun transferPlayback(from: Player, to: Player, forRemoteCast: Boolean, vaultManager: OfflineVaultManager) {
        val itemCount = from.mediaItemCount
        val currentIndex = from.currentMediaItemIndex.coerceAtLeast(0)
        val shouldResume = from.playWhenReady || from.isPlaying
        val livePlayback = from.isCurrentMediaItemLive || from.currentMediaItem?.mediaId?.startsWith("live_radio:") == true
        val position = if (livePlayback) 0L else from.currentPosition.coerceAtLeast(0L)
        val repeatMode = from.repeatMode
        val shuffleEnabled = from.shuffleModeEnabled
        // For Cast, vault URIs are swapped for remote URLs; for local playback, downloaded ids are
        // pointed at the vault.
        val mediaItems = buildList(itemCount) {
            for (index in 0 until itemCount) {
                val mediaItem = from.getMediaItemAt(index)
                add(if (forRemoteCast) resolveCastSafeMediaItem(mediaItem) else resolveLocalSafeMediaItem(mediaItem, vaultManager))
            }
        }

        from.pause()
        from.clearMediaItems()
        if (mediaItems.isNotEmpty()) {
            val targetIndex = currentIndex.coerceIn(0, mediaItems.lastIndex)
            to.repeatMode = repeatMode
            to.shuffleModeEnabled = shuffleEnabled
            to.setMediaItems(mediaItems, targetIndex, position)
            to.prepare()
            to.playWhenReady = shouldResume
            if (shouldResume) to.play()
        }
    }

    private fun resolveCastSafeMediaItem(mediaItem: MediaItem): MediaItem {
        val playableUrl = mediaItem.localConfiguration?.uri
        if (playableUrl?.scheme != "upmusic-vault") return mediaItem
        val remoteStreamUrl = mediaItem.mediaMetadata.extras?.getString(EXTRA_REMOTE_STREAM_URL)?.trim()
        return remoteStreamUrl?.takeIf { it.startsWith("http", ignoreCase = true) }?.let {
            mediaItem.buildUpon().setUri(Uri.parse(it)).build()
        } ?: mediaItem
    }

    /**
     * The choice depends on mediaId, not the current URI, so any downloaded track gets the vault
     * URI even if it currently points at a stream.
     */
    private fun resolveLocalSafeMediaItem(mediaItem: MediaItem, vaultManager: OfflineVaultManager): MediaItem {
        return if (vaultManager.isDownloaded(mediaItem.mediaId)) {
            mediaItem.buildUpon().setUri(OfflineVaultManager.buildVaultUri(mediaItem.mediaId)).build()
        } else {
            mediaItem
        }
    }

    /**
     * Every controller gets the same session, and null after onDestroy makes Media3 refuse the
     * connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    /**
     * The position is saved only when non-negative. The service stops itself only when nothing is
     * set to play: no player, playWhenReady false, an empty queue or the ended state. Otherwise it
     * keeps running so playback survives the task being swiped away.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        val currentPositionMs = player?.currentPosition?.takeIf { it >= 0L }
        runCatching {
            val appContainer = (application as UpMusicApp).container
            appContainer.playbackController.persistCurrentSessionNow(currentPositionMs)
        }
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0 || player.playbackState == Player.STATE_ENDED) {
            runCatching {
                val appContainer = (application as UpMusicApp).container
                appContainer.gestureControlEngine.setPlaybackActive(false)
                appContainer.gestureControlEngine.clearFlipPauseState()
            }
            stopSelf()
        }
    }

    /**
     * The flag and scope cancellation come first so late callbacks do nothing, and the position is
     * read before any release. The Cast listener is detached before its player is released, and
     * the session is released before the local player it wraps.
     */
    override fun onDestroy() {
        isServiceDestroyed = true
        serviceScope.cancel()
        val currentPositionMs = mediaSession?.player?.currentPosition?.takeIf { it >= 0L }
        runCatching {
            val appContainer = (application as UpMusicApp).container
            appContainer.playbackController.persistCurrentSessionNow(currentPositionMs)
            appContainer.gestureControlEngine.setPlaybackActive(false)
            appContainer.gestureControlEngine.clearFlipPauseState()
        }
        crossfadeController?.release()
        crossfadeController = null
        audioEffectsEngine?.release()
        audioEffectsEngine = null
        castPlayer?.setSessionAvailabilityListener(null)
        castPlayer?.release()
        castPlayer = null
        mediaSession?.release()
        mediaSession = null
        localPlayer?.release()
        localPlayer = null
        autoLibrary = null
        super.onDestroy()
    }

    /**
     * Inner class, so it can use serviceScope and the application. Slow requests return a
     * SettableFuture at once and complete it from a serviceScope coroutine.
     */
    internal inner class UpMusicLibraryCallback(internal val library: AndroidAutoMediaLibrary) : MediaLibrarySession.Callback {
        @OptIn(markerClass = [UnstableApi::class])
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Keeps the default commands and adds the favorite toggle; without this grant,
            // controllers could not send the custom layout's command.
            val defaults = super.onConnect(session, controller)
            val sessionCommands = defaults.availableSessionCommands.buildUpon()
                .add(SessionCommand(ACTION_TOGGLE_FAVORITE, Bundle.EMPTY))
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(sessionCommands)
                .setAvailablePlayerCommands(defaults.availablePlayerCommands)
                .build()
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(library.getLibraryRoot(params))

        @OptIn(markerClass = [UnstableApi::class])
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            serviceScope.launch {
                loadChildrenResult(future, this@UpMusicLibraryCallback, parentId, page, pageSize, params)
            }
            return future
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val future = SettableFuture.create<LibraryResult<MediaItem>>()
            serviceScope.launch {
                loadItemResult(future, this@UpMusicLibraryCallback, mediaId)
            }
            return future
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            val future = SettableFuture.create<LibraryResult<Void>>()
            serviceScope.launch {
                // The search returns only a result count. The browser is told about it first and
                // then fetches pages through onGetSearchResult, and the void result is set only
                // after that notification.
                searchAndNotify(future, params, this@UpMusicLibraryCallback, query, session, browser)
            }
            return future
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            serviceScope.launch {
                fetchSearchResult(future, this@UpMusicLibraryCallback, query, page, pageSize, params)
            }
            return future
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onAddMediaItems(mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>): ListenableFuture<MutableList<MediaItem>> {
            // Items that already carry a URI need no lookup. If any item lacks one, the whole
            // selection is resolved by the library into a playable queue.
            if (mediaItems.all { it.localConfiguration != null }) return Futures.immediateFuture(mediaItems)
            val future = SettableFuture.create<MutableList<MediaItem>>()
            serviceScope.launch {
                resolveAddedMediaItems(this@UpMusicPlaybackService, future, this@UpMusicLibraryCallback, mediaItems)
            }
            return future
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            if (mediaItems.all { it.localConfiguration != null }) {
                return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs))
            }
            val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
            serviceScope.launch {
                setMediaItems(future, this@UpMusicLibraryCallback, mediaItems, startIndex, startPositionMs)
            }
            return future
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onPlaybackResumption(mediaSession: MediaSession, controller: MediaSession.ControllerInfo): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // The library resolves the last session (or recents and favourites) into a queue. If
            // nothing is found or the queue is empty, the future carries no items and nothing is
            // resumed.
            val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
            serviceScope.launch {
                resumePlayback(future, this@UpMusicLibraryCallback)
            }
            return future
        }

        @OptIn(markerClass = [UnstableApi::class])
        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Any other custom action goes to the default handling.
            if (customCommand.customAction != ACTION_TOGGLE_FAVORITE) {
                return super.onCustomCommand(session, controller, customCommand, args)
            }
            val currentMediaId = session.player.currentMediaItem?.mediaId
            // Uses the same blank and live radio rule as refreshFavoriteCustomButton, and reports
            // such items as not supported.
            if (currentMediaId.isNullOrBlank() || currentMediaId.startsWith("live_radio:")) {
                return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
            }
            val future = SettableFuture.create<SessionResult>()
            val appContainer = (application as UpMusicApp).container
            serviceScope.launch {
                toggleFavoriteFromCustomCommand(future, appContainer, currentMediaId, this@UpMusicPlaybackService)
            }
            return future
        }
    }

    companion object {
        /**
         * The one string used for the button's command, the onConnect grant and the
         * onCustomCommand match, so all three must stay identical.
         */
        const val ACTION_TOGGLE_FAVORITE = "com.example.upmusic.ACTION_TOGGLE_FAVORITE"
        /**
         * Extras key in MediaMetadata that resolveCastSafeMediaItem reads to find a Cast-playable
         * URL for vault items.
         */
        const val EXTRA_REMOTE_STREAM_URL = "upmusic_remote_stream_url"
    }
}
