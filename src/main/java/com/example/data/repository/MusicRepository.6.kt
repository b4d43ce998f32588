/*
 * Coordinates the local track database with the offline vault and an optional cloud library sync
 * manager. Offline work runs on Dispatchers.IO and always touches the vault before the database.
 * Downloads write the vault file first and record it only on success. Removals clear the vault
 * first, then reset the database columns. Reconciliation reads the database rows, asks the vault
 * which ids are stale, and clears their records. Cloud calls become no-ops or return null when no
 * sync manager is supplied.
 */
package com.example.data.repository

import com.example.data.local.TrackEntity
import com.example.data.local.UpMusicDao
import com.example.data.offline.DownloadTrackOutcome
import com.example.data.offline.OfflineVaultManager
import com.example.data.offline.VaultStoredEntry
import com.example.data.panel.CloudLibraryPreferences
import com.example.data.panel.CloudLibrarySnapshot
import com.example.data.panel.CloudLibrarySyncManager
import com.example.data.panel.CloudPlaybackResumeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passing no cloudLibrarySyncManager turns off every cloud method while keeping the offline
 * methods working.
 */
class MusicRepository(
    private val dao: UpMusicDao,
    private val offlineVaultManager: OfflineVaultManager,
    private val cloudLibrarySyncManager: CloudLibrarySyncManager? = null
) {

    suspend fun reconcileOfflineVault() {
        withContext(Dispatchers.IO) {
            val storedEntries = dao.getDownloadedTrackRows().map { row ->
                VaultStoredEntry(
                    row.id,
                    row.localVaultFile,
                    row.downloadedBytes,
                    row.downloadedBytes,
                    row.downloadedAt
                )
            }
            // Only ids the vault reports as stale get their records cleared, so an empty result
            // makes no database writes.
            val staleIds = offlineVaultManager.reconcileStoredEntries(storedEntries)
            // Clear the stale download records in batches of 450 ids.
            for (idBatch in staleIds.chunked(450)) {
                dao.clearDownloadRecordsForIds(idBatch)
            }
        }
    }

    suspend fun downloadTrackForOffline(track: TrackEntity): DownloadTrackOutcome =
        withContext(Dispatchers.IO) {
            // The track row is inserted only when missing, so setTrackDownloaded below has a row
            // to update and existing rows are not upserted again.
            if (dao.getTrackById(track.id) == null) {
                dao.upsertPreservingUserState(listOf(track))
            }
            val outcome = offlineVaultManager.downloadAndEncryptTrack(
                track.id,
                track.uri,
                track.fileSizeBytes
            )
            // Failure or cancel outcomes leave the database untouched and are returned to the
            // caller as they are.
            if (outcome is DownloadTrackOutcome.Success) {
                dao.setTrackDownloaded(
                    track.id,
                    outcome.entry.fileName,
                    outcome.entry.encryptedFileBytes,
                    outcome.entry.downloadedAt
                )
            }
            outcome
        }

    /**
     * This is not a suspend function, so the cancel request runs on the caller's thread.
     */
    fun cancelTrackDownload(trackId: String) {
        offlineVaultManager.cancelDownload(trackId)
    }

    suspend fun removeOfflineDownload(trackId: String): Long = withContext(Dispatchers.IO) {
        val removedBytes = offlineVaultManager.removeDownloadedTrack(trackId)
        // The download columns are reset even when the vault reports zero removed bytes.
        dao.setTrackDownloaded(trackId, null, 0L, null)
        removedBytes
    }

    suspend fun clearAllOfflineDownloads(): Long = withContext(Dispatchers.IO) {
        // The byte count returned is the one from the vault, and the database records are cleared
        // after the vault call returns.
        offlineVaultManager.clearAllDownloads().also {
            dao.clearAllDownloadRecords()
        }
    }

    suspend fun ensureTrackPresent(track: TrackEntity) {
        withContext(Dispatchers.IO) {
            if (dao.getTrackById(track.id) == null) {
                dao.upsertPreservingUserState(listOf(track))
            }
        }
    }

    fun setCloudSyncCallbacks(
        onPreferences: (CloudLibraryPreferences) -> Unit,
        onPlaybackResume: (CloudPlaybackResumeState) -> Unit
    ) {
        cloudLibrarySyncManager?.setSyncCallbacks(onPreferences, onPlaybackResume)
    }

    /**
     * Returns null when no sync manager is configured.
     */
    fun cloudDeviceId(): String? = cloudLibrarySyncManager?.currentDeviceId()

    /**
     * Returns null without syncing when no sync manager is configured.
     */
    suspend fun syncCloudLibrary(
        forceFull: Boolean = false,
        currentPreferences: CloudLibraryPreferences? = null
    ): CloudLibrarySnapshot? =
        cloudLibrarySyncManager?.syncLibrary(forceFull, currentPreferences)
}
