/*
 * Text formatting shared by the lists, the widget and the share cards. formatDisplayTitle cleans
 * a raw track title for display: underscores become spaces, a trailing audio file extension is
 * dropped and whitespace runs collapse to one space. It is a value of an extension function
 * type, so it is called both as formatDisplayTitle(title) and as title.formatDisplayTitle().
 */
package com.example.ui.components

import java.util.Locale

private val AudioExtension = Regex("\\.(mp3|flac|wav|m4a|ogg|opus|aac)$", RegexOption.IGNORE_CASE)
private val Whitespace = Regex("\\s+")
private const val MB = 1024L * 1024L
private const val GB = 1024L * MB

val formatDisplayTitle: String.() -> String = {
    replace('_', ' ').trim().replace(AudioExtension, "").replace(Whitespace, " ").trim()
}

/** "3:07" below an hour, "1:02:05" from one hour on. */
fun formatDurationMs(ms: Long): String {
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }
}

/** Whole megabytes below 1 GB ("0 MB", "350 MB"), then gigabytes with one decimal ("1,0 GB"). */
fun formatStorageBytes(bytes: Long): String =
    if (bytes < GB) {
        "${bytes / MB} MB"
    } else {
        String.format(Locale.forLanguageTag("pt-BR"), "%.1f GB", bytes.toDouble() / GB)
    }
