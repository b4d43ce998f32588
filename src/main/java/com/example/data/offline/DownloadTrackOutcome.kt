/*
 * The result of one offline download: the stored entry, or why nothing was stored.
 */
package com.example.data.offline

sealed class DownloadTrackOutcome {
    data class Success(val entry: VaultStoredEntry) : DownloadTrackOutcome()

    data class Failed(val message: String) : DownloadTrackOutcome()

    data class QuotaExceeded(val usedBytes: Long, val maxBytes: Long) : DownloadTrackOutcome()

    data class InsufficientDeviceSpace(val message: String) : DownloadTrackOutcome()

    object Cancelled : DownloadTrackOutcome()
}
