/*
 * Turns listening statistics into a portrait recap image and can save it as a shareable PNG.
 * buildPayload condenses raw stats into display strings, which become a RecapCardPayload.
 * renderBitmap loads the fonts and hands off to renderBitmapInternal. That method draws a fixed
 * layout designed at 1080x1920 and scales it to the requested width. The layers are painted top to
 * bottom in order: background, header, metrics row, top-artist spotlight, top-tracks card and
 * footer. The spotlight returns its bottom edge, which becomes the top of the tracks card.
 * exportToShareUri renders at full size, writes the PNG into a cache subfolder, keeps that folder
 * to a few files and returns a FileProvider content URI.
 */
package com.example.share

import android.content.Context
import android.graphics.Bitmap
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
import android.net.Uri
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat

import com.example.R
import com.example.data.local.TopArtistStatRow
import com.example.data.local.TrackEntity
import com.example.data.stats.ListeningStatsStore
import com.example.ui.components.formatDisplayTitle

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RecapCardRenderer {
    private const val SHARE_CACHE_DIR = "share_cards"
    /**
     * pruneOldRecapFiles keeps one fewer than this before each write, so the folder holds at most
     * this many recaps once the new file is saved.
     */
    private const val MAX_CACHED_RECAPS = 3

    /**
     * Preview is exactly half the export size, so the width-based scale in renderBitmapInternal is
     * 540 / 1080 = 0.5 and the whole layout fits without cropping.
     */
    const val PREVIEW_WIDTH = 540
    const val PREVIEW_HEIGHT = 960
    const val EXPORT_WIDTH = 1080
    const val EXPORT_HEIGHT = 1920

    /**
     * Pure mapping with no I/O; the strings it produces are exactly what the draw methods print,
     * so every fallback text is chosen here or in the draw step, never later.
     */
    fun buildPayload(
        listenerName: String,
        totalListeningSeconds: Long,
        totalPlays: Int,
        activeDaysStreak: Int,
        topArtist: TopArtistStatRow?,
        topGenre: String?,
        mostPlayedTracks: List<TrackEntity>
    ): RecapCardPayload {
        // The name is trimmed before splitting so leading spaces don't yield an empty first token.
        // For example, "  Ana Maria " becomes "Ana". A blank name splits to a single empty token
        // and ends up as "", which makes the header switch to its generic label.
        val trimmedName = listenerName.trim().split(Regex("\\s+")).firstOrNull().orEmpty()

        // Only the first five tracks are kept, in list order, with a 1-based rank. Blank titles
        // and artists get placeholder text, and play counts below one are shown as 1.
        val topEntries = mostPlayedTracks.take(5).mapIndexed { index, track ->
            RecapTrackEntry(
                rank = index + 1,
                title = formatDisplayTitle(track.title).ifBlank { "Faixa Up Music" },
                artist = track.artist.trim().ifBlank { "Artista" },
                playCount = track.playCount.coerceAtLeast(1)
            )
        }

        // Any streak of zero or less is shown as one day, and only values of two or more get the
        // plural form.
        val streakLabel = when {
            activeDaysStreak <= 0 -> "1 dia"
            activeDaysStreak == 1 -> "1 dia"
            else -> "$activeDaysStreak dias"
        }

        // The compact duration string is drawn in a metrics card. That card drops its font size
        // when the string is longer than five characters.
        val listeningLabel = ListeningStatsStore.formatCompactDuration(totalListeningSeconds)

        // totalPlays is floored at 0 before formatting, so a negative count prints "0". When there
        // is no top artist, the cover path falls back to the first most-played track's artwork.
        return RecapCardPayload(
            listenerName = trimmedName,
            listeningTimeLabel = listeningLabel,
            totalPlaysLabel = totalPlays.coerceAtLeast(0).toString(),
            streakLabel = streakLabel,
            topArtistName = topArtist?.artist?.trim()?.takeIf { it.isNotBlank() },
            topArtistPlays = topArtist?.totalPlays ?: 0,
            topArtistArtworkPath = topArtist?.artworkPath ?: mostPlayedTracks.firstOrNull()?.artworkPath,
            topGenre = topGenre?.trim()?.takeIf { it.isNotBlank() },
            topTracks = topEntries
        )
    }

    /**
     * Runs on the Default dispatcher because drawing a 1080x1920 ARGB bitmap is CPU work. The
     * caller owns the returned bitmap and must recycle it when done.
     */
    suspend fun renderBitmap(
        context: Context,
        payload: RecapCardPayload,
        style: ShareCardStyle,
        heroArtworkBitmap: Bitmap?,
        width: Int = EXPORT_WIDTH,
        height: Int = EXPORT_HEIGHT
    ): Bitmap = withContext(Dispatchers.Default) {
        // Font loading failures are swallowed, and a null result from getFont is treated the same
        // way. Either way the card still renders with platform default typefaces instead of
        // failing.
        val displayTypeface = runCatching {
            ResourcesCompat.getFont(context, R.font.outfit)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD
        val bodyTypeface = runCatching {
            ResourcesCompat.getFont(context, R.font.plus_jakarta_sans)
        }.getOrNull() ?: Typeface.SANS_SERIF

        renderBitmapInternal(
            payload = payload,
            style = style,
            heroArtworkBitmap = heroArtworkBitmap,
            displayFont = displayTypeface,
            bodyFont = bodyTypeface,
            width = width,
            height = height
        )
    }

    /**
     * Needs no Context because the typefaces are passed in. The bitmap is always allocated at the
     * requested size, but the layout scale comes from the width alone. A height other than width ×
     * 16/9 therefore either clips the bottom of the layout or leaves empty space below it.
     */
    internal fun renderBitmapInternal(
        payload: RecapCardPayload,
        style: ShareCardStyle,
        heroArtworkBitmap: Bitmap?,
        displayFont: Typeface = Typeface.DEFAULT_BOLD,
        bodyFont: Typeface = Typeface.SANS_SERIF,
        width: Int = EXPORT_WIDTH,
        height: Int = EXPORT_HEIGHT
    ): Bitmap {
        // ARGB_8888 uses 4 bytes per pixel. At the export size that is 1080 × 1920 × 4 ≈ 8.3 MB
        // per render.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Uniform scale based on width; the layout is designed at 1080x1920.
        val scale = width / EXPORT_WIDTH.toFloat()
        // The save and restore pair brackets the scale, so the canvas leaves this method in its
        // original transform.
        canvas.save()
        canvas.scale(scale, scale)

        // All drawing below uses design-space coordinates at 1080x1920, whatever the real bitmap
        // size is.
        val w = EXPORT_WIDTH.toFloat()
        val h = EXPORT_HEIGHT.toFloat()

        // Order matters: each later call paints over the earlier ones, so the background must come
        // first.
        drawBackground(canvas, w, h, style, heroArtworkBitmap)
        drawHeaderSection(canvas, w, payload, style, displayFont, bodyFont)

        drawMetricsBentoRow(
            canvas = canvas,
            w = w,
            payload = payload,
            style = style,
            displayTypeface = displayFont,
            bodyTypeface = bodyFont
        )

        // The spotlight's returned bottom edge, 808 + 30 = 838, becomes the top of the tracks
        // card.
        val topArtistBottom = drawTopArtistSpotlight(
            canvas = canvas,
            w = w,
            payload = payload,
            style = style,
            artworkBitmap = heroArtworkBitmap,
            displayTypeface = displayFont,
            bodyTypeface = bodyFont
        )

        drawTopTracksCard(
            canvas = canvas,
            w = w,
            top = topArtistBottom,
            payload = payload,
            style = style,
            displayTypeface = displayFont,
            bodyTypeface = bodyFont
        )

        drawBrandFooter(
            canvas = canvas,
            w = w,
            style = style,
            displayTypeface = displayFont,
            bodyTypeface = bodyFont
        )

        // Undoes the scale saved above before the bitmap is handed back.
        canvas.restore()
        return bitmap
    }

    /**
     * The outer IO context covers the file write. renderBitmap switches to Default itself for the
     * drawing.
     */
    suspend fun exportToShareUri(
        context: Context,
        payload: RecapCardPayload,
        style: ShareCardStyle,
        heroArtworkBitmap: Bitmap?,
    ): Uri = withContext(Dispatchers.IO) {
        val bitmap = renderBitmap(
            context = context,
            payload = payload,
            style = style,
            heroArtworkBitmap = heroArtworkBitmap,
            width = EXPORT_WIDTH,
            height = EXPORT_HEIGHT
        )

        // mkdirs is a no-op when the folder already exists. Pruning runs before the write, so the
        // new file is never among the deleted ones.
        val exportDir = File(context.cacheDir, SHARE_CACHE_DIR).apply { mkdirs() }
        pruneOldRecapFiles(exportDir)

        // The millisecond timestamp gives each export a new name, and the "upmusic_recap_" prefix
        // is what pruneOldRecapFiles matches on.
        val outputFile = File(exportDir, "upmusic_recap_${System.currentTimeMillis()}.png")
        FileOutputStream(outputFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 96, output)
            output.flush()
        }
        // The bitmap is created and owned by this method alone, so it is recycled once the bytes
        // are on disk.
        bitmap.recycle()

        // getUriForFile requires a provider registered under this authority whose configured paths
        // include the share_cards cache folder.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            outputFile
        )
    }

    /**
     * Mantém apenas os recaps mais recentes em /cache/share_cards, deixando espaço para o novo card,
     * de modo que restem no máximo 3 após a gravação.
     */
    private fun pruneOldRecapFiles(dir: File) {
        // listFiles returns null if the folder cannot be read, and the elvis return then skips
        // pruning. Files are sorted newest first by modification time.
        val recaps = dir.listFiles { file -> file.name.startsWith("upmusic_recap_") }
            ?.sortedByDescending { it.lastModified() }
            ?: return

        // With MAX_CACHED_RECAPS = 3, the two newest files survive and the rest are deleted. A
        // failed delete is ignored and does not stop the others.
        recaps.drop(MAX_CACHED_RECAPS - 1).forEach { old -> runCatching { old.delete() } }
    }

    private fun drawBackground(
        canvas: Canvas,
        w: Float,
        h: Float,
        style: ShareCardStyle,
        artworkBitmap: Bitmap?
    ) {
        // The base gradient runs diagonally from the top-left corner to a point 35% across the
        // bottom edge. Its colour stops sit at 0, 0.5 and 1.
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, w * 0.35f, h,
                intArrayOf(style.bgTop, style.bgMid, style.bgBottom),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // Mood photo: a capa reduzida e esticada serve como fundo desfocado.
        if (artworkBitmap != null && !artworkBitmap.isRecycled) {
            // The artwork layer is optional decoration. Any failure while scaling or drawing it is
            // dropped, and the card keeps the plain gradient.
            runCatching {
                // Shrinking the artwork to 24x24 and stretching it back up with filtering is what
                // produces the blur; no blur filter is used.
                val blurred = Bitmap.createScaledBitmap(artworkBitmap, 24, 24, true)
                val moodPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    alpha = 52
                }
                // The rectangle overshoots the canvas by 120 on each side and 80 at the top, so
                // soft edges fall outside the visible area. It stops at 65% of the height, which
                // is 1248 at export size.
                val destRect = RectF(-120f, -80f, w + 120f, h * 0.65f)
                canvas.drawBitmap(blurred, null, destRect, moodPaint)
                // The 24x24 copy is only needed for this single draw, so it is released right
                // away.
                blurred.recycle()

                // Escurece suavemente o fundo de cima para baixo.
                val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = LinearGradient(
                        0f, 0f, 0f, h,
                        intArrayOf(
                            Color.argb(120, 5, 9, 20),
                            Color.argb(185, 5, 9, 20),
                            Color.argb(242, 5, 9, 20)
                        ),
                        floatArrayOf(0f, 0.5f, 1f),
                        Shader.TileMode.CLAMP
                    )
                }
                canvas.drawRect(0f, 0f, w, h, dimPaint)
            }
        }

        // A glow centred near the top-right corner fades from the secondary accent at alpha 96 to
        // transparent. Its radius is 72% of the width, which is about 778 at export size.
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                w * 0.85f, h * 0.10f, w * 0.72f,
                intArrayOf(withAlpha(style.accentSecondary, 96), Color.TRANSPARENT),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(w * 0.85f, h * 0.10f, w * 0.72f, glowPaint)

        // A matching glow in the primary accent sits near the bottom-left, at 14% of the width and
        // 86% of the height.
        val sidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                w * 0.14f, h * 0.86f, w * 0.75f,
                intArrayOf(withAlpha(style.accentPrimary, 88), Color.TRANSPARENT),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(w * 0.14f, h * 0.86f, w * 0.75f, sidePaint)
    }

    private fun drawHeaderSection(
        canvas: Canvas,
        w: Float,
        payload: RecapCardPayload,
        style: ShareCardStyle,
        displayTypeface: Typeface,
        bodyTypeface: Typeface
    ) {
        // The uppercase name comes from buildPayload, which keeps only the first name. When that
        // name is blank, a generic label is used.
        val pillLabel = if (payload.listenerName.isNotBlank()) {
            "RESUMO DE ${payload.listenerName.uppercase()}"
        } else "SEU RESUMO MUSICAL"

        val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.pillTint
            textSize = 26f
            typeface = Typeface.create(bodyTypeface, Typeface.BOLD)
            letterSpacing = 0.12f
            textAlign = Paint.Align.CENTER
        }
        val pillTextWidth = pillPaint.measureText(pillLabel)
        val pillPadding = 42f
        // The pill grows with its text plus 42 of padding on each side, capped at w − 140 = 940.
        // The text itself is not shortened when the cap applies.
        val finalPillWidth = (pillTextWidth + pillPadding * 2).coerceAtMost(w - 140f)
        val pillHeight = 66f
        val pillRect = RectF(
            (w - finalPillWidth) / 2f,
            118f,
            (w + finalPillWidth) / 2f,
            118f + pillHeight
        )
        val pillBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(42, 255, 255, 255)
        }
        canvas.drawRoundRect(pillRect, pillHeight / 2f, pillHeight / 2f, pillBgPaint)
        val pillBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2f
            color = withAlpha(style.pillTint, 120)
        }
        canvas.drawRoundRect(pillRect, pillHeight / 2f, pillHeight / 2f, pillBorderPaint)
        val pillMetrics = pillPaint.fontMetrics
        // Because ascent is negative, this places the baseline so the glyphs are centred
        // vertically on the pill's midline.
        val pillBaseline = pillRect.centerY() - (pillMetrics.ascent + pillMetrics.descent) / 2f
        canvas.drawText(pillLabel, w / 2f, pillBaseline, pillPaint)

        val headlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 72f
            typeface = Typeface.create(displayTypeface, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("Meu Up Music", w / 2f, 272f, headlinePaint)

        val sublinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 30f
            typeface = Typeface.create(bodyTypeface, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        // A known top genre replaces the default subline. topGenre is already trimmed and
        // blank-filtered in buildPayload.
        val maxLine = payload.topGenre?.let { "Vibe favorita: $it" } ?: "O que mais tocou no meu som"
        canvas.drawText(maxLine, w / 2f, 322f, sublinePaint)
    }

    private fun drawMetricsBentoRow(
        canvas: Canvas,
        w: Float,
        payload: RecapCardPayload,
        style: ShareCardStyle,
        displayTypeface: Typeface,
        bodyTypeface: Typeface
    ) {
        val padding = 84f
        val gap = 22f
        // Three equal cards share the width left after the side padding and two gaps: (1080 − 168
        // − 44) / 3 ≈ 289.3 each.
        val cardWidth = (w - padding * 2 - gap * 2) / 3f
        val cardTop = 368f
        val cardHeight = 186f

        // Each triple holds the value text, the caption and the accent colour used for both the
        // border and the caption.
        val entries = listOf(
            Triple(payload.listeningTimeLabel, "TEMPO OUVIDO", style.accentSecondary),
            Triple(payload.totalPlaysLabel, "REPRODUÇÕES", style.pillTint),
            Triple(payload.streakLabel, "SEQUÊNCIA", style.accentPrimary)
        )

        for ((index, entry) in entries.withIndex()) {
            // Card lefts fall at 84, about 395.3 and about 706.7. The last one ends at 996, which
            // is exactly w − padding.
            val left = padding + index * (cardWidth + gap)
            val rect = RectF(left, cardTop, left + cardWidth, cardTop + cardHeight)

            val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = style.cardSurface
            }
            canvas.drawRoundRect(rect, 34f, 34f, cardPaint)
            val cardBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.style = Paint.Style.STROKE
                strokeWidth = 2f
                color = withAlpha(entry.third, 92)
            }
            canvas.drawRoundRect(rect, 34f, 34f, cardBorder)

            val valPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                // Values longer than five characters, such as a long duration label, drop from 54
                // to 46 so they fit within a card about 289 wide.
                textSize = if (entry.first.length > 5) 46f else 54f
                typeface = Typeface.create(displayTypeface, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText(entry.first, rect.centerX(), cardTop + 96f, valPaint)

            val labPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = entry.third
                textSize = 21f
                typeface = Typeface.create(bodyTypeface, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
                letterSpacing = 0.08f
            }
            canvas.drawText(entry.second, rect.centerX(), cardTop + 144f, labPaint)
        }
    }

    private fun drawTopArtistSpotlight(
        canvas: Canvas,
        w: Float,
        payload: RecapCardPayload,
        style: ShareCardStyle,
        artworkBitmap: Bitmap?,
        displayTypeface: Typeface,
        bodyTypeface: Typeface
    ): Float {
        val padding = 84f
        val top = 584f
        val bottom = 808f
        // The spotlight uses fixed vertical bounds from 584 to 808, independent of the content.
        val spotlightRect = RectF(padding, top, w - padding, bottom)

        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.cardSurface
        }
        canvas.drawRoundRect(spotlightRect, 40f, 40f, cardPaint)
        val cardStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2.5f
            shader = LinearGradient(
                spotlightRect.left, spotlightRect.top, spotlightRect.right, spotlightRect.bottom,
                withAlpha(style.accentSecondary, 145),
                withAlpha(style.accentPrimary, 70),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRoundRect(spotlightRect, 40f, 40f, cardStroke)

        // Cover bitmap circle
        val coverSize = 152f
        // The cover is 152 square, inset 36 from the card's left edge and centred vertically. That
        // gives a left of 120, a right of 272 and a vertical span of 620 to 772.
        val coverRect = RectF(
            spotlightRect.left + 36f,
            spotlightRect.centerY() - coverSize / 2f,
            spotlightRect.left + 36f + coverSize,
            spotlightRect.centerY() + coverSize / 2f
        )

        val path = Path().apply {
            addOval(coverRect, Path.Direction.CW)
        }
        // Clipping to the oval path makes both the artwork and the fallback gradient circular. The
        // save and restore pair removes the clip before the ring and text are drawn.
        canvas.save()
        canvas.clipPath(path)
        // Recycled bitmaps cannot be drawn, so a recycled cover is treated the same as a missing
        // one and the accent gradient is shown instead.
        if (artworkBitmap != null && !artworkBitmap.isRecycled) {
            drawCenterCroppedBitmap(canvas, artworkBitmap, coverRect)
        } else {
            val dummyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    coverRect.left, coverRect.top, coverRect.right, coverRect.bottom,
                    style.accentPrimary, style.accentSecondary, Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(coverRect, dummyPaint)
        }
        canvas.restore()

        val coverStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 4f
            color = style.accentSecondary
        }
        canvas.drawOval(coverRect, coverStroke)

        // Card texts
        val textLeft = coverRect.right + 32f
        // Text starts at 304, and its width is 996 − 36 − 304 = 656. It is floored at 120 so a
        // narrower canvas design would still get a usable layout.
        val textMaxWidth = (spotlightRect.right - 36f - textLeft).toInt().coerceAtLeast(120)

        val subTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.pillTint
            textSize = 23f
            typeface = Typeface.create(bodyTypeface, Typeface.BOLD)
            letterSpacing = 0.1f
        }
        canvas.drawText("#1 ARTISTA MAIS OUVIDO", textLeft, spotlightRect.top + 74f, subTitlePaint)

        val artistName = payload.topArtistName ?: "Descobrindo favoritos"
        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 44f
            typeface = Typeface.create(displayTypeface, Typeface.BOLD)
        }
        // A single-line StaticLayout truncates long artist names with an ellipsis instead of
        // letting them run past the card.
        val artistLayout = buildStaticLayout(artistName, titlePaint, textMaxWidth, maxLines = 1)
        canvas.save()
        // A StaticLayout draws from its own top-left origin, so the canvas is translated to the
        // text position and restored afterwards.
        canvas.translate(textLeft, spotlightRect.top + 92f)
        artistLayout.draw(canvas)
        canvas.restore()

        // Singular and plural captions are chosen by the play count, and zero plays shows a prompt
        // instead of a count.
        val detailStr = if (payload.topArtistPlays > 0) {
            "${payload.topArtistPlays} ${if (payload.topArtistPlays == 1) "reprodução" else "reproduções"} no Up Music"
        } else {
            "Ouça suas faixas favoritas para ranquear"
        }
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 26f
            typeface = Typeface.create(bodyTypeface, Typeface.NORMAL)
        }
        canvas.drawText(detailStr, textLeft, spotlightRect.top + 180f, detailPaint)

        // The 30 added to the bottom edge is the vertical gap before the tracks card.
        return spotlightRect.bottom + 30f
    }

    private fun drawTopTracksCard(
        canvas: Canvas,
        w: Float,
        top: Float,
        payload: RecapCardPayload,
        style: ShareCardStyle,
        displayTypeface: Typeface,
        bodyTypeface: Typeface
    ) {
        val padding = 84f
        // The bottom edge is fixed at 1598, so the card's height depends only on the top passed
        // in. It is 760 at the usual top of 838.
        val bottom = 1598f
        val trackRect = RectF(padding, top, w - padding, bottom)

        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.cardSurface
        }
        canvas.drawRoundRect(trackRect, 44f, 44f, cardPaint)
        val cardStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(56, 255, 255, 255)
        }
        canvas.drawRoundRect(trackRect, 44f, 44f, cardStroke)

        val tracksHeaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.accentSecondary
            textSize = 26f
            typeface = Typeface.create(bodyTypeface, Typeface.BOLD)
            letterSpacing = 0.12f
        }
        canvas.drawText("TOP MÚSICAS MAIS TOCADAS", trackRect.left + 44f, top + 68f, tracksHeaderPaint)

        // With no tracks, the header stays and a centred placeholder line replaces the rows.
        if (payload.topTracks.isEmpty()) {
            val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#94A3B8")
                textSize = 32f
                typeface = Typeface.create(bodyTypeface, Typeface.NORMAL)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawText("Dê o play para montar seu Top 5!", trackRect.centerX(), trackRect.centerY() + 20f, emptyPaint)
            return
        }

        // Rows begin 106 below the card top and are 124 tall. Five rows starting at 944 end at
        // 1564, which is inside the bottom at 1598.
        val startY = top + 106f
        val itemHeight = 124f

        val rankPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.accentSecondary
            textSize = 44f
            typeface = Typeface.create(displayTypeface, Typeface.BOLD)
        }
        val textTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 34f
            typeface = Typeface.create(displayTypeface, Typeface.BOLD)
        }
        val textArtistPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8")
            textSize = 25f
            typeface = Typeface.create(bodyTypeface, Typeface.NORMAL)
        }
        val playCountPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.pillTint
            textSize = 24f
            typeface = Typeface.create(bodyTypeface, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
        }

        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(26, 255, 255, 255)
            strokeWidth = 1.5f
        }

        // The extra take(5) caps the rows even if a payload was built with more than five tracks
        // outside buildPayload.
        payload.topTracks.take(5).forEachIndexed { index, track ->
            val rowTop = startY + index * itemHeight
            // The rank is zero-padded to two digits, so rank 3 is drawn as "03".
            val rankStr = "%02d".format(track.rank)
            canvas.drawText(rankStr, trackRect.left + 44f, rowTop + 54f, rankPaint)

            val textLeft = trackRect.left + 126f
            val playsStr = "${track.playCount}x"
            // Title and artist lines start at 210 and may use 996 − 130 − 210 = 656, leaving room
            // for the right-aligned play count.
            val maxTextWidth = (trackRect.right - 130f - textLeft).toInt().coerceAtLeast(180)

            val titleLayout = buildStaticLayout(track.title, textTitlePaint, maxTextWidth, 1)
            canvas.save()
            canvas.translate(textLeft, rowTop + 14f)
            titleLayout.draw(canvas)
            canvas.restore()

            val artistLayout = buildStaticLayout(track.artist, textArtistPaint, maxTextWidth, 1)
            canvas.save()
            canvas.translate(textLeft, rowTop + 58f)
            artistLayout.draw(canvas)
            canvas.restore()

            // The play count is right-aligned against an inset of 44 from the card's right edge.
            canvas.drawText(playsStr, trackRect.right - 44f, rowTop + 52f, playCountPaint)

            // Dividers are drawn only between rows, so the last shown row gets none. For three
            // tracks, lines appear under rows 0 and 1.
            if (index < payload.topTracks.take(5).lastIndex) {
                val divY = rowTop + itemHeight - 12f
                canvas.drawLine(trackRect.left + 44f, divY, trackRect.right - 44f, divY, dividerPaint)
            }
        }
    }

    private fun drawBrandFooter(
        canvas: Canvas,
        w: Float,
        style: ShareCardStyle,
        displayTypeface: Typeface,
        bodyTypeface: Typeface
    ) {
        val iconSize = 64f
        val brandTextWidth = 290f
        // The icon and wordmark are centred as a group assumed to be 290 wide. That puts the
        // icon's left edge at (1080 − 290) / 2 = 395.
        val startX = (w - brandTextWidth) / 2f
        val centerY = 1692f

        // Circular icon with sound-wave bars
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                startX, centerY - iconSize / 2f,
                startX + iconSize, centerY + iconSize / 2f,
                style.accentPrimary, style.accentSecondary, Shader.TileMode.CLAMP
            )
        }
        canvas.drawCircle(startX + iconSize / 2f, centerY, iconSize / 2f, bgPaint)

        val iconStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 6.5f
        }
        val cx = startX + iconSize / 2f
        // Three rounded vertical strokes of different heights form the sound-wave mark, centred on
        // cx = 427.
        canvas.drawLine(cx - 12f, centerY + 9f, cx - 12f, centerY - 4f, iconStrokePaint)
        canvas.drawLine(cx, centerY + 12f, cx, centerY - 13f, iconStrokePaint)
        canvas.drawLine(cx + 12f, centerY + 8f, cx + 12f, centerY - 7f, iconStrokePaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 38f
            typeface = Typeface.create(displayTypeface, Typeface.BOLD)
            letterSpacing = 0.1f
        }
        val brandMetrics = titlePaint.fontMetrics
        // The baseline uses the same centring formula as the header pill, lining the wordmark up
        // with the icon's centre.
        val brandBaseline = centerY - (brandMetrics.ascent + brandMetrics.descent) / 2f
        // The wordmark starts 20 past the icon's right edge, at 427 + 32 + 20 = 479.
        canvas.drawText("UP MUSIC", cx + iconSize / 2f + 20f, brandBaseline, titlePaint)

        val footNotePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CBD5E1")
            textSize = 25f
            typeface = Typeface.create(bodyTypeface, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("Descubra o seu resumo ouvindo no Up Music", w / 2f, 1768f, footNotePaint)
    }

    /**
     * Takes the largest centred square from the source and scales it into dst. For a 400x300
     * source, size is 300, left is 50 and top is 0, so 50 pixels are cut from each side.
     */
    private fun drawCenterCroppedBitmap(canvas: Canvas, src: Bitmap, dst: RectF) {
        val size = minOf(src.width, src.height)
        val left = (src.width - size) / 2
        val top = (src.height - size) / 2
        val srcRect = Rect(left, top, left + size, top + size)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(src, srcRect, dst, paint)
    }

    /**
     * The width is floored at 1 because StaticLayout needs a positive width. Lines beyond maxLines
     * are dropped, and the last kept line is ellipsized at the end.
     */
    private fun buildStaticLayout(text: String, paint: TextPaint, maxWidth: Int, maxLines: Int): StaticLayout {
        val widthPx = maxWidth.coerceAtLeast(1)
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, widthPx)
            .setAlignment(android.text.Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.05f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    /**
     * Keeps the RGB channels and replaces the alpha, clamped to 0..255. A request of 300, for
     * example, becomes 255.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        val a = alpha.coerceIn(0, 255)
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }
}
