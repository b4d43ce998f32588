/*
 * Builds and exports a vertical share image for a track. buildPayload turns track fields into a
 * ShareCardPayload, loadArtworkBitmap fetches cover art through Coil, and renderBitmap paints
 * everything onto a new bitmap. All drawing uses a fixed 1080×1920 coordinate space, and
 * renderBitmapInternal scales the canvas once so one layout serves both the half-size preview and
 * the full export. The draw helpers run in a fixed order, background first and invite strip last,
 * so each layer paints over the ones before it. exportToShareUri renders at export size, writes a
 * PNG into a cache subfolder that it prunes on each call, and returns a FileProvider URI for
 * sharing.
 */
package com.example.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import com.example.data.local.TrackEntity
import com.example.ui.components.formatDisplayTitle

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ShareCardRenderer {
    /**
     * The preview is exactly half the export size in both directions, so renderBitmapInternal
     * scales by 0.5 and the layout keeps its proportions.
     */
    const val PREVIEW_WIDTH = 540

    const val PREVIEW_HEIGHT = 960

    /**
     * Every hard-coded coordinate in the draw helpers assumes this width and EXPORT_HEIGHT. Other
     * output sizes are reached only through the canvas scale.
     */
    const val EXPORT_WIDTH = 1080

    const val EXPORT_HEIGHT = 1920

    /**
     * pruneOldShareFiles keeps MAX_CACHED_CARDS - 1 existing files. With a value of 3, at most two
     * older cards survive beside the one being written.
     */
    private const val MAX_CACHED_CARDS = 3

    /**
     * Turns raw track fields into display text. The fallbacks mean title, artist and badge are
     * never blank, while the album may be null.
     */
    fun buildPayload(
        track: TrackEntity,
        activeRadioName: String? = null
    ): ShareCardPayload {
        val cleanTitle = formatDisplayTitle(track.title)
            .ifBlank { "Faixa Up Music" }

        // The artist is trimmed before the blank check, so whitespace-only values also get the
        // fallback text.
        val cleanArtist = track.artist
            .trim()
            .ifBlank { "Artista" }

        // The album line is dropped when it would only repeat other text. Artist "Luna" with album
        // "LUNA" gives null, and so does a blank album.
        val cleanAlbum = track.album
            .trim()
            .takeIf { album ->
                album.isNotBlank() &&
                        !album.equals(cleanArtist, ignoreCase = true) &&
                        !album.equals(cleanTitle, ignoreCase = true)
            }

        // A non-blank radio name switches the badge to the live-radio form. The name is trimmed
        // and upper-cased with Locale.ROOT, so the result does not depend on the device language.
        val badge = if (activeRadioName.isNullOrBlank()) {
            "OUVINDO AGORA"
        } else {
            "RÁDIO AO VIVO • ${activeRadioName.trim().uppercase(Locale.ROOT)}"
        }

        return ShareCardPayload(
            title = cleanTitle,
            artist = cleanArtist,
            album = cleanAlbum,
            badgeText = badge,
            artworkPath = track.artworkPath
        )
    }

    /**
     * Returns null rather than throwing in every failure case: a blank path, a missing local file,
     * a non-success Coil result, a drawable that is not a BitmapDrawable, or any exception while
     * loading. The work runs on the IO dispatcher.
     */
    suspend fun loadArtworkBitmap(
        context: Context,
        artworkPath: String?,
        targetSizePx: Int = 760
    ): Bitmap? = withContext(Dispatchers.IO) {
        if (artworkPath.isNullOrBlank()) return@withContext null

        // http and https paths go to Coil as strings so it fetches them from the network. Anything
        // else is treated as a local file path, and its existence is checked first.
        val request = if (
            artworkPath.startsWith("https://", ignoreCase = true) ||
            artworkPath.startsWith("http://", ignoreCase = true)
        ) {
            artworkPath
        } else {
            val file = File(artworkPath)

            if (!file.exists()) {
                return@withContext null
            }

            file
        }

        // size asks for a decode of about targetSizePx on each side, and the default 760 matches
        // the artwork square on the card. Hardware bitmaps are disallowed because they cannot be
        // drawn onto a bitmap-backed software Canvas or read by Bitmap.createScaledBitmap, and the
        // renderer does both.
        runCatching {
            val imageRequest = ImageRequest.Builder(context)
                .data(request)
                .size(targetSizePx, targetSizePx)
                .allowHardware(false)
                .build()

            val result = Coil.imageLoader(context).execute(imageRequest)

            // An error result yields null here instead of an exception, so callers only ever see a
            // bitmap or null.
            val drawable = if (result is SuccessResult) {
                result.drawable
            } else {
                null
            }

            (drawable as? BitmapDrawable)?.bitmap
        }.getOrNull()
    }

    /**
     * Loads the two fonts and the logo from resources, then delegates to renderBitmapInternal on
     * the Default dispatcher because the work is CPU-bound. A failed font load falls back to a
     * system typeface, and a failed logo load leaves the logo null. The caller owns the returned
     * bitmap.
     */
    suspend fun renderBitmap(
        context: Context,
        payload: ShareCardPayload,
        style: ShareCardStyle,
        artworkBitmap: Bitmap?,
        width: Int = EXPORT_WIDTH,
        height: Int = EXPORT_HEIGHT
    ): Bitmap = withContext(Dispatchers.Default) {
        // getFont can throw when the resource cannot be loaded and can also return null, so both
        // cases end in the system fallback.
        val displayFont = runCatching {
            ResourcesCompat.getFont(
                context,
                com.example.R.font.outfit
            )
        }.getOrNull() ?: Typeface.DEFAULT_BOLD

        val bodyFont = runCatching {
            ResourcesCompat.getFont(
                context,
                com.example.R.font.plus_jakarta_sans
            )
        }.getOrNull() ?: Typeface.SANS_SERIF

        // A null logo makes drawMiniFooter paint its drawn substitute instead.
        val brandLogoBitmap = runCatching {
            BitmapFactory.decodeResource(
                context.resources,
                com.example.R.drawable.ic_upmusic_logo
            )
        }.getOrNull()

        renderBitmapInternal(
            payload = payload,
            style = style,
            artworkBitmap = artworkBitmap,
            brandLogoBitmap = brandLogoBitmap,
            displayFont = displayFont,
            bodyFont = bodyFont,
            width = width,
            height = height
        )
    }

    /**
     * Needs no Context because every resource is passed in, with defaults for the fonts and the
     * logo. The scale factor is width / 1080, so a width of 540 gives 0.5. Height does not enter
     * the factor, so the layout fills the bitmap exactly only when height keeps the 1920:1080
     * ratio to width.
     */
    internal fun renderBitmapInternal(
        payload: ShareCardPayload,
        style: ShareCardStyle,
        artworkBitmap: Bitmap?,
        brandLogoBitmap: Bitmap? = null,
        displayFont: Typeface = Typeface.DEFAULT_BOLD,
        bodyFont: Typeface = Typeface.SANS_SERIF,
        width: Int = EXPORT_WIDTH,
        height: Int = EXPORT_HEIGHT
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(
            width,
            height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)

        val scale = width / EXPORT_WIDTH.toFloat()

        // The save/restore pair brackets the scale, so the canvas is back to identity before the
        // bitmap is returned. All helpers below draw in unscaled 1080×1920 units.
        canvas.save()
        canvas.scale(scale, scale)

        // The helpers receive these export-space sizes, not the bitmap's real size, because the
        // scale has already been applied.
        val w = EXPORT_WIDTH.toFloat()
        val h = EXPORT_HEIGHT.toFloat()

        // Order matters here: each later call paints over the earlier ones, so the background must
        // be drawn first.
        drawAtmosphericBackground(
            canvas = canvas,
            w = w,
            h = h,
            style = style,
            artworkBitmap = artworkBitmap
        )

        drawTopStatusPill(
            canvas = canvas,
            w = w,
            badgeText = payload.badgeText,
            style = style,
            bodyFont = bodyFont
        )

        drawHeroMusicCard(
            canvas = canvas,
            w = w,
            payload = payload,
            style = style,
            artworkBitmap = artworkBitmap,
            brandLogoBitmap = brandLogoBitmap,
            displayFont = displayFont,
            bodyFont = bodyFont
        )

        drawBottomInviteStrip(
            canvas = canvas,
            w = w,
            style = style,
            displayFont = displayFont,
            bodyFont = bodyFont
        )

        canvas.restore()

        return bitmap
    }

    /**
     * Renders a full 1080×1920 card, stores it as a PNG in the app cache and returns a content URI
     * that other apps can read once access is granted. The method runs on IO, and renderBitmap
     * switches to Default for the drawing.
     */
    suspend fun exportToShareUri(
        context: Context,
        payload: ShareCardPayload,
        style: ShareCardStyle,
        artworkBitmap: Bitmap?
    ): Uri = withContext(Dispatchers.IO) {
        val bitmap = renderBitmap(
            context = context,
            payload = payload,
            style = style,
            artworkBitmap = artworkBitmap,
            width = EXPORT_WIDTH,
            height = EXPORT_HEIGHT
        )

        // mkdirs returns false when the folder already exists. Its result is unused, so that case
        // is harmless.
        val shareDirectory = File(context.cacheDir, "share_cards").apply {
            mkdirs()
        }

        // Pruning runs before the new file exists, so the fresh card is never among the deleted
        // files.
        pruneOldShareFiles(shareDirectory)

        // Files are named by the current time in milliseconds, which also orders later exports
        // after earlier ones.
        val cardFile = File(
            shareDirectory,
            "upmusic_story_${System.currentTimeMillis()}.png"
        )

        // PNG is lossless, so Android ignores the quality argument of 96. use closes the stream
        // even if compress throws.
        cardFile.outputStream().use { output ->
            bitmap.compress(
                Bitmap.CompressFormat.PNG,
                96,
                output
            )

            output.flush()
        }

        // This bitmap was created by renderBitmap for this call only and has already been written
        // to disk. It is recycled here to free its pixel memory.
        bitmap.recycle()

        // The authority must match a FileProvider declared for the app whose paths cover the
        // share_cards cache folder. Otherwise getUriForFile throws IllegalArgumentException.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            cardFile
        )
    }

    // Keeps the newest files so that the card written next brings the total to MAX_CACHED_CARDS.
    private fun pruneOldShareFiles(directory: File) {
        // Files are sorted newest first and the first two are skipped, so with five files present
        // the three oldest are deleted. listFiles returns null for a non-directory or an I/O
        // error, which turns the chain into a no-op. Exceptions from delete are swallowed.
        directory.listFiles()
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_CACHED_CARDS - 1)
            ?.forEach { file ->
                runCatching {
                    file.delete()
                }
            }
    }

    // region Background

    private fun drawAtmosphericBackground(
        canvas: Canvas,
        w: Float,
        h: Float,
        style: ShareCardStyle,
        artworkBitmap: Bitmap?
    ) {
        // The base gradient runs from the top-left corner to a point a quarter of the way across
        // the bottom edge, giving a slight diagonal. The middle color sits at 48 percent of that
        // line.
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                w * 0.25f,
                h,
                intArrayOf(
                    style.bgTop,
                    style.bgMid,
                    style.bgBottom
                ),
                floatArrayOf(0f, 0.48f, 1f),
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawRect(
            0f,
            0f,
            w,
            h,
            bgPaint
        )

        // The artwork is shrunk to 24×24, then stretched across a rect larger than the canvas,
        // from (-216, -96) to (1296, 1382.4). The filtered upscale turns it into a soft color
        // wash. Any failure inside the block is swallowed, leaving the plain gradient.
        if (artworkBitmap != null && !artworkBitmap.isRecycled) {
            runCatching {
                val smallBackdrop = Bitmap.createScaledBitmap(
                    artworkBitmap,
                    24,
                    24,
                    true
                )

                val backdropPaint = Paint(
                    Paint.ANTI_ALIAS_FLAG or
                            Paint.FILTER_BITMAP_FLAG
                ).apply {
                    // An alpha of 68 out of 255 keeps the wash at roughly a quarter opacity.
                    alpha = 68
                }

                canvas.drawBitmap(
                    smallBackdrop,
                    null,
                    RectF(
                        -w * 0.20f,
                        -h * 0.05f,
                        w * 1.20f,
                        h * 0.72f
                    ),
                    backdropPaint
                )

                smallBackdrop.recycle()

                // The overlay darkens toward the bottom: alpha 95 at the top, 165 at 55 percent
                // and 235 at the bottom edge. It is drawn only when artwork was drawn.
                val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = LinearGradient(
                        0f,
                        0f,
                        0f,
                        h,
                        intArrayOf(
                            Color.argb(95, 5, 9, 20),
                            Color.argb(165, 5, 9, 20),
                            Color.argb(235, 5, 9, 20)
                        ),
                        floatArrayOf(0f, 0.55f, 1f),
                        Shader.TileMode.CLAMP
                    )
                }

                canvas.drawRect(
                    0f,
                    0f,
                    w,
                    h,
                    overlayPaint
                )
            }
        }

        // Two soft glows fade to transparent at their radius. A secondary-accent glow is centred
        // near the upper left at (172.8, 268.8) with radius 810, and a primary-accent glow near
        // the lower right at (950.4, 1536) with radius 777.6. The circle radius equals the
        // gradient radius, so nothing beyond the transparent edge is painted.
        val accentGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                w * 0.16f,
                h * 0.14f,
                w * 0.75f,
                intArrayOf(
                    withAlpha(style.accentSecondary, 92),
                    Color.TRANSPARENT
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawCircle(
            w * 0.16f,
            h * 0.14f,
            w * 0.75f,
            accentGlowPaint
        )

        val warmGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                w * 0.88f,
                h * 0.80f,
                w * 0.72f,
                intArrayOf(
                    withAlpha(style.accentPrimary, 86),
                    Color.TRANSPARENT
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawCircle(
            w * 0.88f,
            h * 0.80f,
            w * 0.72f,
            warmGlowPaint
        )

        // Draws two faint concentric outlines centred at (540, 864). Their radii of 490 and 640
        // are absolute export pixels, and the second outline reuses the paint with a lower alpha.
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(22, 255, 255, 255)
        }

        canvas.drawCircle(
            w * 0.50f,
            h * 0.45f,
            490f,
            ringPaint
        )

        ringPaint.color = Color.argb(13, 255, 255, 255)

        canvas.drawCircle(
            w * 0.50f,
            h * 0.45f,
            640f,
            ringPaint
        )
    }

    // endregion

    // region Top Pill

    private fun drawTopStatusPill(
        canvas: Canvas,
        w: Float,
        badgeText: String,
        style: ShareCardStyle,
        bodyFont: Typeface
    ) {
        // Badges longer than 30 characters are cut to 29 plus an ellipsis, so the shown text is
        // never longer than 30 characters.
        val cleanBadge = if (badgeText.length > 30) {
            badgeText.take(29) + "…"
        } else {
            badgeText
        }

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F1F5F9")
            textSize = 27f
            typeface = Typeface.create(
                bodyFont,
                Typeface.BOLD
            )
            letterSpacing = 0.10f
        }

        val horizontalPadding = 18f
        val dotArea = 80f

        // The width is the text width, plus 18 of padding on each side, plus 80 reserved for the
        // dot. The cap of w - 120 = 960 leaves at least 60 on each side of the canvas.
        val pillWidthRaw =
            textPaint.measureText(cleanBadge) +
                    horizontalPadding * 2f +
                    dotArea

        val pillWidth = pillWidthRaw.coerceAtMost(w - 120f)
        val left = (w - pillWidth) / 2f
        // The pill spans 148 to 222, a height of 74. A corner radius of 37 therefore gives fully
        // round ends, and the vertical centre at 185 is reused by the dot and the text.
        val top = 148f
        val right = left + pillWidth
        val bottom = 222f

        val pillRect = RectF(
            left,
            top,
            right,
            bottom
        )

        val pillBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(46, 255, 255, 255)
        }

        canvas.drawRoundRect(
            pillRect,
            37f,
            37f,
            pillBgPaint
        )

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2f
            color = withAlpha(style.pillTint, 110)
        }

        canvas.drawRoundRect(
            pillRect,
            37f,
            37f,
            strokePaint
        )

        // The dot is centred at left + 49: a 17.1-radius translucent glow sits behind a solid dot
        // of radius 9.
        val dotCenterX = left + 40f

        val dotGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = withAlpha(style.pillTint, 80)
        }

        canvas.drawCircle(
            dotCenterX + 9f,
            185f,
            17.1f,
            dotGlowPaint
        )

        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.pillTint
        }

        canvas.drawCircle(
            dotCenterX + 9f,
            185f,
            9f,
            dotPaint
        )

        val fontMetrics = textPaint.fontMetrics
        // ascent is negative and descent positive, so subtracting half their sum shifts the
        // baseline until the glyph box is centred on 185.
        val textY = 185f - (fontMetrics.ascent + fontMetrics.descent) / 2f

        // The text starts at left + 76: the dot offset of 40, plus 18 for the dot, plus the
        // padding.
        canvas.drawText(
            cleanBadge,
            dotCenterX + 18f + horizontalPadding,
            textY,
            textPaint
        )
    }

    // endregion

    // region Hero Card

    private fun drawHeroMusicCard(
        canvas: Canvas,
        w: Float,
        payload: ShareCardPayload,
        style: ShareCardStyle,
        artworkBitmap: Bitmap?,
        brandLogoBitmap: Bitmap?,
        displayFont: Typeface,
        bodyFont: Typeface
    ) {
        // The card is 884 wide and centred: left 98 and right 982 on the 1080 canvas, spanning 276
        // to 1512 vertically.
        val cardLeft = (w - 884f) / 2f
        val cardTop = 276f
        val cardRight = cardLeft + 884f
        val cardBottom = 1512f

        val cardRect = RectF(
            cardLeft,
            cardTop,
            cardRight,
            cardBottom
        )

        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(120, 0, 0, 0)
        }

        // The shadow is offset 8 to the right and 28 to 34 down. It is drawn before the card, so
        // only its right and bottom edges show.
        canvas.drawRoundRect(
            RectF(
                cardLeft + 8f,
                cardTop + 28f,
                cardRight + 8f,
                cardBottom + 34f
            ),
            54f,
            54f,
            shadowPaint
        )

        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.cardSurface
        }

        canvas.drawRoundRect(
            cardRect,
            54f,
            54f,
            cardPaint
        )

        // The border gradient runs top to bottom. It is brightest at the top edge and faintest at
        // the bottom, with the secondary accent at the midpoint.
        val cardBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2.5f
            shader = LinearGradient(
                cardLeft,
                cardTop,
                cardLeft,
                cardBottom,
                intArrayOf(
                    Color.argb(95, 255, 255, 255),
                    withAlpha(style.accentSecondary, 55),
                    Color.argb(30, 255, 255, 255)
                ),
                floatArrayOf(0f, 0.50f, 1f),
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawRoundRect(
            cardRect,
            54f,
            54f,
            cardBorderPaint
        )

        // The artwork is a 760 square inset 62 from the card's left and top, and 884 - 62 - 760
        // leaves 62 on the right as well. With cardLeft at 98 it spans 160 to 920 horizontally and
        // 338 to 1098 vertically.
        val artworkSize = 760f

        val artworkLeft = cardLeft + 62f
        val artworkTop = cardTop + 62f
        val artworkRight = artworkLeft + artworkSize
        val artworkBottom = artworkTop + artworkSize

        val artworkRect = RectF(
            artworkLeft,
            artworkTop,
            artworkRight,
            artworkBottom
        )

        // The glow is centred 30 above the artwork's bottom edge with radius 418. It is drawn
        // before the artwork, so only the part spilling below and beside the square stays visible.
        val artworkGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                artworkRect.centerX(),
                artworkRect.bottom - 30f,
                418f,
                intArrayOf(
                    withAlpha(style.accentPrimary, 80),
                    Color.TRANSPARENT
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawCircle(
            artworkRect.centerX(),
            artworkRect.bottom - 30f,
            418f,
            artworkGlowPaint
        )

        val clipPath = Path().apply {
            addRoundRect(
                artworkRect,
                36f,
                36f,
                Path.Direction.CW
            )
        }

        // The clip confines the artwork or the fallback cover to the rounded square. restore
        // removes the clip, so the border and later elements are drawn unclipped.
        canvas.save()
        canvas.clipPath(clipPath)

        if (artworkBitmap != null && !artworkBitmap.isRecycled) {
            drawCenterCroppedBitmap(
                canvas = canvas,
                src = artworkBitmap,
                dst = artworkRect
            )
        } else {
            drawEditorialFallbackCover(
                canvas = canvas,
                dst = artworkRect,
                style = style
            )
        }

        canvas.restore()

        val artworkBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(56, 255, 255, 255)
        }

        canvas.drawRoundRect(
            artworkRect,
            36f,
            36f,
            artworkBorderPaint
        )

        // The progress bar sits 46 below the artwork (y 1144) and the text 84 below it (y 1182).
        // Both share the artwork's left edge and its 760 width.
        drawVisualProgressBar(
            canvas = canvas,
            left = cardLeft + 62f,
            top = artworkRect.bottom + 46f,
            width = 760f,
            style = style
        )

        drawTrackTypography(
            canvas = canvas,
            left = cardLeft + 62f,
            top = artworkRect.bottom + 84f,
            width = 760f,
            payload = payload,
            style = style,
            displayFont = displayFont,
            bodyFont = bodyFont
        )

        // The footer is anchored to the card's bottom edge rather than to the text, with 62
        // margins on both sides.
        drawMiniFooter(
            canvas = canvas,
            left = cardLeft + 62f,
            right = cardRight - 62f,
            bottom = cardBottom,
            style = style,
            brandLogoBitmap = brandLogoBitmap,
            displayFont = displayFont,
            bodyFont = bodyFont
        )
    }

    /**
     * Crops the largest centred square from the source and scales it into dst. For example, an
     * 800×600 source gives side 600, startX 100 and startY 0, so columns 100 to 700 are used.
     * Integer division drops half a pixel when the difference is odd.
     */
    private fun drawCenterCroppedBitmap(
        canvas: Canvas,
        src: Bitmap,
        dst: RectF
    ) {
        val sourceWidth = src.width
        val sourceHeight = src.height
        val side = minOf(sourceWidth, sourceHeight)

        val startX = (sourceWidth - side) / 2
        val startY = (sourceHeight - side) / 2

        val sourceRect = Rect(
            startX,
            startY,
            startX + side,
            startY + side
        )

        val bitmapPaint = Paint(
            Paint.ANTI_ALIAS_FLAG or
                    Paint.FILTER_BITMAP_FLAG
        )

        canvas.drawBitmap(
            src,
            sourceRect,
            dst,
            bitmapPaint
        )
    }

    /**
     * Drawn when no usable artwork exists: a diagonal gradient fill with a stylised disc on top.
     * For the 760 square, discRadius is 273.6, the rings sit at 232.56 and 169.63, the core is
     * 82.08 and the centre hole is 21.89.
     */
    private fun drawEditorialFallbackCover(
        canvas: Canvas,
        dst: RectF,
        style: ShareCardStyle
    ) {
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                dst.left,
                dst.top,
                dst.right,
                dst.bottom,
                style.accentPrimary,
                style.bgBottom,
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawRect(
            dst,
            bgPaint
        )

        val centerX = dst.centerX()
        val centerY = dst.centerY()
        val discRadius = dst.width() * 0.36f

        val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(95, 5, 9, 20)
        }

        canvas.drawCircle(
            centerX,
            centerY,
            discRadius,
            discPaint
        )

        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 3f
            color = Color.argb(65, 255, 255, 255)
        }

        canvas.drawCircle(
            centerX,
            centerY,
            discRadius * 0.85f,
            ringPaint
        )

        canvas.drawCircle(
            centerX,
            centerY,
            discRadius * 0.62f,
            ringPaint
        )

        // The core gradient runs corner to corner of the core's bounding square, so both accent
        // colors appear inside the circle.
        val coreRadius = discRadius * 0.30f

        val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                centerX - coreRadius,
                centerY - coreRadius,
                centerX + coreRadius,
                centerY + coreRadius,
                style.accentPrimary,
                style.accentSecondary,
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawCircle(
            centerX,
            centerY,
            coreRadius,
            corePaint
        )

        val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#050914")
        }

        canvas.drawCircle(
            centerX,
            centerY,
            discRadius * 0.08f,
            holePaint
        )
    }

    // endregion

    // region Progress

    private fun drawVisualProgressBar(
        canvas: Canvas,
        left: Float,
        top: Float,
        width: Float,
        style: ShareCardStyle
    ) {
        // The bar is 10 tall with corner radius 5, half its height, so both track and fill have
        // round ends. knobCenterY = top + 5 is the bar's midline.
        val barHeight = 10f
        val bottom = top + barHeight

        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(45, 255, 255, 255)
        }

        val trackRect = RectF(
            left,
            top,
            left + width,
            bottom
        )

        canvas.drawRoundRect(
            trackRect,
            5f,
            5f,
            trackPaint
        )

        // The fraction is a constant and does not come from the payload. For a width of 760 the
        // fill ends at left + 440.8, where the knob is centred.
        val progressFraction = 0.58f
        val progressRect = RectF(
            left,
            top,
            left + width * progressFraction,
            bottom
        )

        val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                left,
                top,
                left + width * progressFraction,
                top,
                style.accentPrimary,
                style.accentSecondary,
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawRoundRect(
            progressRect,
            5f,
            5f,
            progressPaint
        )

        val knobCenterX = left + width * progressFraction
        val knobCenterY = top + 5f

        val knobGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = withAlpha(style.accentSecondary, 85)
        }

        canvas.drawCircle(
            knobCenterX,
            knobCenterY,
            17f,
            knobGlowPaint
        )

        val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }

        canvas.drawCircle(
            knobCenterX,
            knobCenterY,
            10f,
            knobPaint
        )
    }

    // endregion

    // region Typography

    private fun drawTrackTypography(
        canvas: Canvas,
        left: Float,
        top: Float,
        width: Float,
        payload: ShareCardPayload,
        style: ShareCardStyle,
        displayFont: Typeface,
        bodyFont: Typeface
    ) {
        // All three text lines wrap or ellipsize within the artwork width of 760.
        val maxTextWidth = width.toInt()

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#F8FAFC")
            textSize = 52f
            typeface = Typeface.create(
                displayFont,
                Typeface.BOLD
            )
        }

        // The title may take two lines before it is ellipsized. Artist and album get one line
        // each.
        val titleLayout = buildStaticLayout(
            text = payload.title,
            paint = titlePaint,
            maxWidth = maxTextWidth,
            maxLines = 2
        )

        canvas.save()
        canvas.translate(left, top)
        titleLayout.draw(canvas)
        canvas.restore()

        // Each line is placed below the measured height of the previous layout, so a two-line
        // title pushes artist and album down. The gaps are 12 after the title and 6 after the
        // artist.
        val artistY = top + titleLayout.height + 12f

        val artistPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.pillTint
            textSize = 35f
            typeface = Typeface.create(
                bodyFont,
                Typeface.BOLD
            )
        }

        val artistLayout = buildStaticLayout(
            text = payload.artist,
            paint = artistPaint,
            maxWidth = maxTextWidth,
            maxLines = 1
        )

        canvas.save()
        canvas.translate(left, artistY)
        artistLayout.draw(canvas)
        canvas.restore()

        // A null or blank album draws nothing and leaves no gap below the artist.
        payload.album?.takeIf { it.isNotBlank() }?.let { album ->
            val albumY = artistY + artistLayout.height + 6f

            val albumPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#94A3B8")
                textSize = 26f
                typeface = Typeface.create(
                    bodyFont,
                    Typeface.NORMAL
                )
            }

            val albumLayout = buildStaticLayout(
                text = album,
                paint = albumPaint,
                maxWidth = maxTextWidth,
                maxLines = 1
            )

            canvas.save()
            canvas.translate(left, albumY)
            albumLayout.draw(canvas)
            canvas.restore()
        }
    }

    // endregion

    // region Footer

    private fun drawMiniFooter(
        canvas: Canvas,
        left: Float,
        right: Float,
        bottom: Float,
        style: ShareCardStyle,
        brandLogoBitmap: Bitmap?,
        displayFont: Typeface,
        bodyFont: Typeface
    ) {
        // The divider sits 144 above the card bottom (1368 on the export). The logo row is centred
        // 72 above the bottom (1440), halfway between the divider and the card edge.
        val dividerY = bottom - 144f

        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(36, 255, 255, 255)
            strokeWidth = 2f
        }

        canvas.drawLine(
            left,
            dividerY,
            right,
            dividerY,
            dividerPaint
        )

        // The logo circle's centre is 42 in from left and its radius is 42, so its left edge lines
        // up with the artwork's edge.
        val logoCenterX = left + 42f
        val logoCenterY = bottom - 72f
        val logoRadius = 42f

        // A loaded logo is stretched into the 84×84 square. Without one, a gradient circle with
        // three white round-capped strokes of different heights stands in.
        if (brandLogoBitmap != null && !brandLogoBitmap.isRecycled) {
            val logoRect = RectF(
                logoCenterX - logoRadius,
                logoCenterY - logoRadius,
                logoCenterX + logoRadius,
                logoCenterY + logoRadius
            )

            val logoPaint = Paint(
                Paint.ANTI_ALIAS_FLAG or
                        Paint.FILTER_BITMAP_FLAG
            )

            canvas.drawBitmap(
                brandLogoBitmap,
                null,
                logoRect,
                logoPaint
            )
        } else {
            val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    logoCenterX - logoRadius,
                    logoCenterY - logoRadius,
                    logoCenterX + logoRadius,
                    logoCenterY + logoRadius,
                    style.accentPrimary,
                    style.accentSecondary,
                    Shader.TileMode.CLAMP
                )
            }

            canvas.drawCircle(
                logoCenterX,
                logoCenterY,
                logoRadius,
                logoPaint
            )

            val logoStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                strokeCap = Paint.Cap.ROUND
                strokeWidth = 7f
            }

            canvas.drawLine(
                logoCenterX - 13f,
                logoCenterY + 10f,
                logoCenterX - 13f,
                logoCenterY - 4f,
                logoStrokePaint
            )

            canvas.drawLine(
                logoCenterX,
                logoCenterY + 13f,
                logoCenterX,
                logoCenterY - 14f,
                logoStrokePaint
            )

            canvas.drawLine(
                logoCenterX + 13f,
                logoCenterY + 9f,
                logoCenterX + 13f,
                logoCenterY - 8f,
                logoStrokePaint
            )
        }

        // The brand text starts 20 past the logo's right edge. The title baseline sits 2 above the
        // logo centre, and the subtitle baseline 28 below it.
        val titleX = logoCenterX + logoRadius + 20f

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 34f
            typeface = Typeface.create(
                displayFont,
                Typeface.BOLD
            )
            letterSpacing = 0.08f
        }

        canvas.drawText(
            "UP MUSIC",
            titleX,
            logoCenterY - 2f,
            titlePaint
        )

        val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 22f
            typeface = Typeface.create(
                bodyFont,
                Typeface.NORMAL
            )
        }

        canvas.drawText(
            "Som em alta definição",
            titleX,
            logoCenterY + 28f,
            subtitlePaint
        )

        // Five bars 8 wide are placed on a 16 step, so the last starts at right - 8 and ends
        // exactly on right. The gradient spans baseline ±28, which covers the tallest bar of 50.
        val barXStart = right - 72f
        val baseline = logoCenterY

        val barHeights = floatArrayOf(
            22f,
            42f,
            30f,
            50f,
            26f
        )

        val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                barXStart,
                baseline - 28f,
                barXStart,
                baseline + 28f,
                style.accentSecondary,
                style.accentPrimary,
                Shader.TileMode.CLAMP
            )
        }

        var currentX = barXStart

        // Bars are vertically centred on the logo line.
        barHeights.forEach { barHeight ->
            val rect = RectF(
                currentX,
                baseline - barHeight / 2f,
                currentX + 8f,
                baseline - barHeight / 2f + barHeight
            )

            canvas.drawRoundRect(
                rect,
                4f,
                4f,
                barPaint
            )

            currentX += 16f
        }
    }

    // endregion

    // region Bottom Invite

    private fun drawBottomInviteStrip(
        canvas: Canvas,
        w: Float,
        style: ShareCardStyle,
        displayFont: Typeface,
        bodyFont: Typeface
    ) {
        // The strip is 740 by 98, centred horizontally from 170 to 910 and spanning y 1586 to
        // 1684, below the card's 1512 bottom and its shadow. The radius of 49 is half its height.
        val width = 740f
        val height = 98f

        val left = (w - width) / 2f
        val top = 1586f
        val right = left + width
        val bottom = top + height

        val stripRect = RectF(
            left,
            top,
            right,
            bottom
        )

        val stripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                left,
                top,
                right,
                bottom,
                withAlpha(style.accentPrimary, 52),
                withAlpha(style.accentSecondary, 44),
                Shader.TileMode.CLAMP
            )
        }

        canvas.drawRoundRect(
            stripRect,
            49f,
            49f,
            stripPaint
        )

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2f
            color = withAlpha(style.accentSecondary, 125)
        }

        canvas.drawRoundRect(
            stripRect,
            49f,
            49f,
            strokePaint
        )

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 31f
            typeface = Typeface.create(
                displayFont,
                Typeface.BOLD
            )
            textAlign = Paint.Align.CENTER
        }

        val fontMetrics = titlePaint.fontMetrics
        // Uses the same ascent/descent centring as the pill, here on the strip's centre at 1635.
        // Align.CENTER makes w / 2 the text's horizontal centre.
        val textY = stripRect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f

        canvas.drawText(
            "Ouça também no Up Music",
            w / 2f,
            textY,
            titlePaint
        )

        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 24f
            typeface = Typeface.create(
                bodyFont,
                Typeface.NORMAL
            )
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.04f
        }

        // The tagline sits outside the strip, with its baseline 46 below the strip's bottom at
        // 1730.
        canvas.drawText(
            "Playlists • Rádios Contínuas • Modo Offline",
            w / 2f,
            bottom + 46f,
            subPaint
        )
    }

    // endregion

    // region Helpers

    private fun buildStaticLayout(
        text: String,
        paint: TextPaint,
        maxWidth: Int,
        maxLines: Int
    ): StaticLayout {
        // Width is clamped to at least 1, so a zero or negative maxWidth still yields a layout.
        // Lines are spaced at 1.08 times the font height. Extra font padding is left out, so the
        // layout height matches the text, which drawTrackTypography relies on for spacing. Text
        // beyond maxLines ends with an ellipsis.
        return StaticLayout.Builder.obtain(
            text,
            0,
            text.length,
            paint,
            maxWidth.coerceAtLeast(1)
        )
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(
                0f,
                1.08f
            )
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    /**
     * Keeps the RGB channels of color and replaces its alpha, clamped to 0..255. For example,
     * withAlpha(0xFF112233.toInt(), 92) gives 0x5C112233.
     */
    private fun withAlpha(
        color: Int,
        alpha: Int
    ): Int {
        return Color.argb(
            alpha.coerceIn(0, 255),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    // endregion
}
