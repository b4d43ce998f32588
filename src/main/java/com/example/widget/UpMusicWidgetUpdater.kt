/*
 * Keeps the home-screen widget in step with playback by turning a playback state into a flat
 * snapshot, saving it to private SharedPreferences and rendering it into RemoteViews for every
 * widget instance. updateFromPlaybackState saves and then pushes; updateFromPersistedSnapshot only
 * reloads what was saved and pushes. Each push renders in two passes: first at once with cached or
 * no artwork, then again from an IO coroutine once the rounded cover has loaded. The module-level
 * artwork cache and artworkJob are shared across all pushes, so a newer push cancels an older
 * pending load.
 */
package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.widget.RemoteViews
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.example.MainActivity
import com.example.R
import com.example.playback.PlaybackUiState
import com.example.ui.components.formatDisplayTitle
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Centraliza a criação e atualização dos [RemoteViews] do UPMUSIC widget.
 *
 * A última faixa é persistida em SharedPreferences para que o widget possa
 * ser reconstruído a partir dela.
 */
object UpMusicWidgetUpdater {

    /**
     * All snapshot fields are stored under the keys below in this one private preferences file,
     * and loadSnapshot reads back exactly the keys saveSnapshot writes.
     */
    private const val PREFS_NAME = "upmusic_widget_snapshot"

    private const val KEY_TRACK_ID = "track_id"
    private const val KEY_TITLE = "title"
    private const val KEY_ARTIST = "artist"
    private const val KEY_ARTWORK = "artwork"
    private const val KEY_IS_PLAYING = "is_playing"
    private const val KEY_IS_FAVORITE = "is_favorite"
    private const val KEY_RADIO_NAME = "radio_name"
    private const val KEY_IS_LIVE_STREAM = "is_live_stream"
    private const val KEY_LIVE_FREQUENCY = "live_frequency"

    /**
     * Each PendingIntent gets its own request code, so the open-app and action intents do not
     * replace one another.
     */
    private const val REQ_OPEN_APP = 3001
    private const val REQ_PLAY_PAUSE = 3002
    private const val REQ_NEXT = 3003
    private const val REQ_PREV = 3004
    private const val REQ_FAVORITE = 3005

    /**
     * SupervisorJob keeps a failed artwork load from cancelling the scope, so later loads can
     * still launch; Dispatchers.IO carries the file and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the latest artwork load, so a new push can cancel a load that belongs to an older
     * track.
     */
    private var artworkJob: Job? = null

    /**
     * This path and the bitmap below form a one-entry cache: the bitmap is reused only while a new
     * snapshot names the same path.
     */
    @Volatile private var lastLoadedArtworkPath: String? = null
    @Volatile private var lastRoundedArtwork: Bitmap? = null

    /** Atualiza o snapshot persistido e empurra para os widgets ativos. */
    fun updateFromPlaybackState(context: Context, state: PlaybackUiState) {
        val track = state.currentTrack
        val radio = state.activeLiveRadio
        val snapshot = WidgetTrackSnapshot(
            trackId = track?.id,
            title = track?.title?.formatDisplayTitle().orEmpty(),
            artist = track?.artist.orEmpty(),
            artworkPath = track?.artworkPath,
            isPlaying = state.isPlaying,
            isFavorite = track?.isFavorite ?: false,
            activeRadioName = state.activeRadio?.name,
            isLiveStream = radio?.isLive ?: false,
            liveFrequency = radio?.frequency?.takeIf { it.isNotBlank() }
        )
        saveSnapshot(context, snapshot)
        pushToWidgets(context, snapshot)
    }

    /**
     * Reconstrói os widgets a partir do último estado persistido.
     */
    fun updateFromPersistedSnapshot(context: Context, appWidgetIds: IntArray? = null) {
        pushToWidgets(context, loadSnapshot(context), appWidgetIds)
    }

    /**
     * On an empty preferences file the defaults yield a snapshot with no track id and a blank
     * title, which buildRemoteViews draws as the idle widget.
     */
    fun loadSnapshot(context: Context): WidgetTrackSnapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return WidgetTrackSnapshot(
            trackId = prefs.getString(KEY_TRACK_ID, null),
            title = prefs.getString(KEY_TITLE, "").orEmpty(),
            artist = prefs.getString(KEY_ARTIST, "").orEmpty(),
            artworkPath = prefs.getString(KEY_ARTWORK, null),
            isPlaying = prefs.getBoolean(KEY_IS_PLAYING, false),
            isFavorite = prefs.getBoolean(KEY_IS_FAVORITE, false),
            activeRadioName = prefs.getString(KEY_RADIO_NAME, null),
            isLiveStream = prefs.getBoolean(KEY_IS_LIVE_STREAM, false),
            liveFrequency = prefs.getString(KEY_LIVE_FREQUENCY, null)
        )
    }

    /**
     * apply() writes in the background, and null strings such as a missing track id are stored as
     * absent, so they read back as null.
     */
    private fun saveSnapshot(context: Context, snapshot: WidgetTrackSnapshot) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TRACK_ID, snapshot.trackId)
            .putString(KEY_TITLE, snapshot.title)
            .putString(KEY_ARTIST, snapshot.artist)
            .putString(KEY_ARTWORK, snapshot.artworkPath)
            .putBoolean(KEY_IS_PLAYING, snapshot.isPlaying)
            .putBoolean(KEY_IS_FAVORITE, snapshot.isFavorite)
            .putString(KEY_RADIO_NAME, snapshot.activeRadioName)
            .putBoolean(KEY_IS_LIVE_STREAM, snapshot.isLiveStream)
            .putString(KEY_LIVE_FREQUENCY, snapshot.liveFrequency)
            .apply()
    }

    private fun pushToWidgets(
        context: Context,
        snapshot: WidgetTrackSnapshot,
        explicitIds: IntArray? = null
    ) {
        val appContext = context.applicationContext
        val manager = AppWidgetManager.getInstance(appContext)
        val provider = ComponentName(appContext, UpMusicWidgetProvider::class.java)
        // An empty explicit array is treated like null, because updating zero ids would do
        // nothing.
        val widgetIds = explicitIds?.takeIf { it.isNotEmpty() }
            ?: manager.getAppWidgetIds(provider)

        // With no widget on the home screen there is nothing to draw and no artwork load starts.
        if (widgetIds.isEmpty()) return

        // The cached bitmap counts only when the path is non-blank, matches the last loaded path
        // and the bitmap has not been recycled; otherwise cachedArt is null and the first pass
        // shows the fallback icon.
        val cachedArt = snapshot.artworkPath?.takeIf {
            it.isNotBlank() && it == lastLoadedArtworkPath
        }?.let { lastRoundedArtwork?.takeIf { bmp -> !bmp.isRecycled } }

        manager.updateAppWidget(
            widgetIds,
            buildRemoteViews(appContext, snapshot, cachedArt)
        )

        val artPath = snapshot.artworkPath
        // A load for an older push is cancelled even when this push needs none, so it cannot
        // redraw the older track. No second pass when there is no artwork or the cache already
        // supplied it.
        artworkJob?.cancel()
        if (artPath.isNullOrBlank() || cachedArt != null) return

        artworkJob = scope.launch {
            // A null result leaves the widget as drawn in the first pass, still showing the
            // fallback icon.
            val bitmap = loadRoundedArtwork(appContext, artPath) ?: return@launch
            // The cache is filled before the redraw, so the next push for the same path renders
            // the cover in its first pass.
            lastLoadedArtworkPath = artPath
            lastRoundedArtwork = bitmap
            manager.updateAppWidget(widgetIds, buildRemoteViews(appContext, snapshot, bitmap))
        }
    }

    private fun buildRemoteViews(
        context: Context,
        snapshot: WidgetTrackSnapshot,
        artworkBitmap: Bitmap?
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_up_music)

        // Both a non-blank id and a non-blank title are required; either one missing shows the
        // idle title and subtitle.
        val hasTrack = !snapshot.trackId.isNullOrBlank() && snapshot.title.isNotBlank()

        // Badge priority runs live stream, then named radio, then playing track, then default. For
        // example, a live stream with frequency "98.5 fm" gives "● AO VIVO • 98.5 FM".
        val badgeText = when {
            snapshot.isLiveStream -> {
                val freq = snapshot.liveFrequency
                if (!freq.isNullOrBlank()) "● AO VIVO • ${freq.uppercase()}" else "● AO VIVO"
            }
            !snapshot.activeRadioName.isNullOrBlank() -> "RÁDIO • ${snapshot.activeRadioName.uppercase()}"
            hasTrack && snapshot.isPlaying -> context.getString(R.string.widget_playing_badge)
            else -> context.getString(R.string.widget_default_badge)
        }
        views.setTextViewText(R.id.widget_badge, badgeText)

        views.setTextViewText(
            R.id.widget_title,
            if (hasTrack) snapshot.title else context.getString(R.string.widget_idle_title)
        )
        views.setTextViewText(
            R.id.widget_subtitle,
            when {
                hasTrack && snapshot.artist.isBlank() -> context.getString(R.string.unknown_artist)
                hasTrack -> snapshot.artist
                else -> context.getString(R.string.widget_idle_subtitle)
            }
        )

        // A missing or recycled bitmap hides the image view and shows the fallback icon, so the
        // two views are never both visible.
        if (artworkBitmap != null && !artworkBitmap.isRecycled) {
            views.setImageViewBitmap(R.id.widget_artwork, artworkBitmap)
            views.setViewVisibility(R.id.widget_artwork, android.view.View.VISIBLE)
            views.setViewVisibility(R.id.widget_art_fallback_icon, android.view.View.GONE)
        } else {
            views.setViewVisibility(R.id.widget_artwork, android.view.View.GONE)
            views.setViewVisibility(R.id.widget_art_fallback_icon, android.view.View.VISIBLE)
        }

        views.setImageViewResource(
            R.id.widget_btn_play_pause,
            if (snapshot.isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play
        )
        views.setContentDescription(
            R.id.widget_btn_play_pause,
            context.getString(if (snapshot.isPlaying) R.string.cd_pause else R.string.cd_play)
        )

        // INVISIBLE rather than GONE keeps the button's space, so the other controls do not shift
        // during a live stream.
        views.setViewVisibility(
            R.id.widget_btn_favorite,
            if (snapshot.isLiveStream) android.view.View.INVISIBLE else android.view.View.VISIBLE
        )
        views.setImageViewResource(
            R.id.widget_btn_favorite,
            if (snapshot.isFavorite) R.drawable.ic_widget_fav_on else R.drawable.ic_widget_fav_off
        )

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingOpen = PendingIntent.getActivity(
            context,
            REQ_OPEN_APP,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pendingOpen)
        views.setOnClickPendingIntent(R.id.widget_art_container, pendingOpen)

        // Each control sends a broadcast with its own action to UpMusicWidgetProvider, which has
        // to handle these action strings.
        views.setOnClickPendingIntent(
            R.id.widget_btn_play_pause,
            actionPendingIntent(context, "com.example.widget.ACTION_TOGGLE_PLAY_PAUSE", REQ_PLAY_PAUSE)
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_next,
            actionPendingIntent(context, "com.example.widget.ACTION_SKIP_NEXT", REQ_NEXT)
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_prev,
            actionPendingIntent(context, "com.example.widget.ACTION_SKIP_PREVIOUS", REQ_PREV)
        )
        views.setOnClickPendingIntent(
            R.id.widget_btn_favorite,
            actionPendingIntent(context, "com.example.widget.ACTION_TOGGLE_FAVORITE", REQ_FAVORITE)
        )

        return views
    }

    private fun actionPendingIntent(
        context: Context,
        action: String,
        requestCode: Int
    ): PendingIntent {
        // An explicit component means only UpMusicWidgetProvider receives the action.
        val intent = Intent(context, UpMusicWidgetProvider::class.java).apply {
            this.action = action
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private suspend fun loadRoundedArtwork(context: Context, artworkPath: String): Bitmap? {
        val data: Any = when {
            artworkPath.startsWith("https://", ignoreCase = true) ||
                artworkPath.startsWith("http://", ignoreCase = true) -> artworkPath
            else -> artworkPath.takeIf { File(it).exists() }?.let(::File)
                ?: return null
        }

        // Falhas no carregamento ou no recorte resultam em ausência de capa.
        return runCatching {
            val request = ImageRequest.Builder(context)
                .data(data)
                .size(192, 192)
                .allowHardware(false)
                .build()

            val drawable = Coil.imageLoader(context).execute(request)
                .let { (it as? SuccessResult)?.drawable } ?: return null
            // A drawable that is not a BitmapDrawable yields null, and the widget keeps its
            // fallback icon.
            val source = (drawable as? BitmapDrawable)?.bitmap ?: return null
            cropRoundedSquare(source, 192, 28f)
        }.getOrNull()
    }

    /**
     * Crops the centered square, scales it to sizePx and paints it through a shader into a rounded
     * rectangle. For a 300 by 200 source: side 200, left 50, top 0, giving a 200 by 200 square
     * that is scaled to 192 by 192.
     */
    private fun cropRoundedSquare(source: Bitmap, sizePx: Int, radiusPx: Float): Bitmap {
        // coerceAtLeast(1) keeps the side at one pixel or more, so a zero-sized source does not
        // request a zero-sized bitmap.
        val side = min(source.width, source.height).coerceAtLeast(1)
        val left = (source.width - side) / 2
        val top = (source.height - side) / 2
        val square = Bitmap.createBitmap(source, left, top, side, side)
        val scaled = Bitmap.createScaledBitmap(square, sizePx, sizePx, true)
        // createBitmap can return the source itself and createScaledBitmap can return its input,
        // so the square is recycled only when it is a distinct intermediate.
        if (square !== source && square !== scaled) square.recycle()

        val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val rect = RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat())
        canvas.drawRoundRect(rect, radiusPx, radiusPx, paint)
        // The scaled bitmap is no longer needed after drawing, because the output holds its own
        // pixel copy; the source is never recycled here.
        if (scaled !== source) scaled.recycle()
        return output
    }
}
