/*
 * Keeps the local music library in step with the remote panel. Each sync reads a lightweight
 * bootstrap manifest, pushes home-feed, plan and radio data into in-memory state flows, and merges
 * app-update details. It then decides whether a full catalog download is needed. A full sync
 * writes tracks through the DAO, deletes unpublished tracks and their downloads, and mirrors panel
 * playlists. It also saves the revision in shared preferences so a later call with the same
 * revision can skip the heavy work.
 */
package com.example.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.example.data.local.PlaylistEntity
import com.example.data.local.UpMusicDao
import com.example.data.offline.OfflineVaultManager
import com.example.data.panel.CloudLibrarySyncManager
import com.example.data.panel.PanelHomeFeed
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.PanelSyncSummary
import com.example.data.panel.UpMusicPanelSource
import com.example.data.source.MusicSourceType
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MusicRepository(
    private val context: Context,
    private val dao: UpMusicDao,
    private val panelSource: UpMusicPanelSource,
    private val offlineVaultManager: OfflineVaultManager
) {
    companion object

    /**
     * If getInstance throws, this stays null and the cloud-favorite reapply step after a track
     * upsert is silently skipped.
     */
    private val cloudLibrarySyncManager: CloudLibrarySyncManager? =
        runCatching { CloudLibrarySyncManager.getInstance(context) }.getOrNull()

    /**
     * Holds "last_panel_revision", which is compared with each new manifest to decide whether the
     * full catalog sync can be skipped.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("upmusic_prefs", Context.MODE_PRIVATE)
    private val _panelHomeFeed = MutableStateFlow<PanelHomeFeed?>(null)
    private val _panelRadios = MutableStateFlow<List<PanelRadioItem>>(emptyList())
    private val _panelPlans = MutableStateFlow<List<PanelPlanItem>>(emptyList())
    private val _panelLiveRadios = MutableStateFlow<List<PanelLiveRadioItem>>(emptyList())
    /**
     * Kept at least as large as the live radio list actually received, so a stale server count
     * never undercounts what is shown.
     */
    private val _panelLiveRadiosTotalCount = MutableStateFlow(0)

    // Fetches the bootstrap manifest, updates the cached home feed and radio state,
    // then refreshes tracks and playlists in the local database.
    suspend fun syncPanelCatalog(forceRefresh: Boolean): PanelSyncSummary = withContext(Dispatchers.IO) {
        // Runs on every call, before the manifest is fetched, whether or not a full sync follows.
        purgeLegacyNonPanelTracksIfNeeded()
        val syncedAt = System.currentTimeMillis()
        val manifest = panelSource.fetchBootstrapOnly()
        // An empty plan list keeps the previously published plans instead of clearing them.
        if (manifest.plans.isNotEmpty()) {
            _panelPlans.value = manifest.plans
        }
        // The home feed is rebuilt only when at least one content list is non-empty. A manifest
        // with no content leaves the last feed in place.
        if (manifest.homeSections.isNotEmpty() || manifest.topTracks.isNotEmpty() || manifest.radios.isNotEmpty() || manifest.liveRadios.isNotEmpty()) {
            _panelHomeFeed.value = PanelHomeFeed(
                revision = manifest.revision,
                homeSections = manifest.homeSections,
                topTracks = manifest.topTracks,
                featuredPlaylists = manifest.playlists.filter { it.isFeatured },
                featuredCatalogs = manifest.catalogs.filter { it.isFeatured },
                radios = manifest.radios,
                liveRadios = manifest.liveRadios,
                liveRadiosTotalCount = manifest.liveRadiosTotalCount
            )
            // Radios are seeded only while the state is still empty, so later manifests never
            // replace a radio list already published.
            if (manifest.radios.isNotEmpty() && _panelRadios.value.isEmpty()) {
                _panelRadios.value = manifest.radios
            }
            if (manifest.liveRadios.isNotEmpty()) {
                _panelLiveRadios.value = manifest.liveRadios
            }
            if (manifest.liveRadiosTotalCount > 0) {
                // For example, a reported total of 5 with 12 live radios delivered stores 12.
                _panelLiveRadiosTotalCount.value = max(manifest.liveRadiosTotalCount, manifest.liveRadios.size)
            }
        }
        // Update details from the check take precedence field by field, and each falls back to the
        // manifest value when the check returns null or lacks the field.
        val appUpdate = coroutineScope { checkForUpdate(manifest) }
        val effectiveMinVersion = appUpdate?.minVersion ?: manifest.minVersion
        val effectiveCurrentVersion = appUpdate?.currentVersion ?: manifest.currentVersion
        // A forced update holds if either the manifest or the update check demands it.
        val effectiveForceUpdate = manifest.forceUpdate || appUpdate?.forceUpdate == true
        val effectiveUpdateAvailable = appUpdate?.updateAvailable == true
        val effectiveUpdateUrl = appUpdate?.updateUrl ?: manifest.updateUrl
        val effectiveUpdateMessage = appUpdate?.updateMessage
            ?: appUpdate?.changelog
            ?: manifest.updateMessage

        val lastRevision = prefs.getString("last_panel_revision", null)
        val cachedPanelTracks = dao.countTracksBySourceType(MusicSourceType.PANEL_API.storageKey)
        // A blank or "0" revision never counts as unchanged. For example, a stored "42", a
        // manifest "42", 300 cached panel tracks and no force refresh skip the full sync, while
        // revision "0" always forces it.
        val revisionUnchanged = manifest.revision.isNotBlank() &&
            manifest.revision != "0" &&
            manifest.revision == lastRevision
        val shouldRunFullSync = forceRefresh || cachedPanelTracks <= 0 || !revisionUnchanged

        if (!shouldRunFullSync) {
            // On the fast path, importedTracks reports the tracks already cached rather than a
            // fresh import count.
            return@withContext PanelSyncSummary(
                revision = manifest.revision,
                minVersion = effectiveMinVersion,
                currentVersion = effectiveCurrentVersion,
                forceUpdate = effectiveForceUpdate,
                updateUrl = effectiveUpdateUrl,
                updateMessage = effectiveUpdateMessage,
                maintenanceMode = manifest.maintenanceMode,
                maintenanceMessage = manifest.maintenanceMessage,
                streamingPriority = manifest.streamingPriority,
                importedTracks = cachedPanelTracks,
                importedCatalogInstances = manifest.catalogs.size,
                importedPlaylists = manifest.playlists.size,
                syncedAtEpochMs = syncedAt,
                updateAvailable = effectiveUpdateAvailable
            )
        }

        val fullData = panelSource.fetchPublishedCatalog(manifest)
        if (fullData.tracks.isNotEmpty()) {
            dao.upsertPreservingUserState(fullData.tracks)

            // Re-apply the user's cloud-synced favorite state over the panel sync.
            cloudLibrarySyncManager?.reapplyCloudFavoritesToLocalDb()
        }

        // Delete panel tracks removed from the published catalog + free their local blobs.
        val importedIdSet = fullData.tracks.mapTo(HashSet<String>(fullData.tracks.size)) { it.id }
        val localPanelTrackIds = dao.getAllPanelTrackIds()
        // Every local panel track absent from this catalog is removed. If the catalog returns no
        // tracks, all local panel tracks are deleted.
        val removedIds = localPanelTrackIds.filterNot(importedIdSet::contains)
        removedIds.forEach { removedId ->
            offlineVaultManager.removeDownloadedTrack(removedId)
        }
        // Deletes run in batches of 450 ids, so 1000 removals become calls of 450, 450 and 100.
        removedIds.chunked(450).forEach { batch ->
            dao.deleteTracksByIds(batch)
        }

        val panelPlaylistIds = HashSet<String>()
        fullData.playlists.forEach { panelPlaylist ->
            val playlistKey = UpMusicPanelSource.toRemotePlaylistKey(panelPlaylist.id)
            panelPlaylistIds += playlistKey
            // Playlists are matched on their remote key, so a re-sync updates the same local row
            // and keeps its local id.
            val existing = dao.getPlaylistByRemoteId(playlistKey)
            val playlistId = if (existing == null) {
                // The id returned by the insert is used directly as the target for the track list
                // below.
                dao.insertPlaylist(
                    PlaylistEntity(
                        name = panelPlaylist.name,
                        description = panelPlaylist.description,
                        createdAt = syncedAt,
                        remoteId = playlistKey,
                        coverUrl = panelPlaylist.coverUrl,
                        isFeatured = panelPlaylist.isFeatured
                    )
                )
            } else {
                dao.updatePlaylistMetadata(
                    playlistId = existing.id,
                    name = panelPlaylist.name,
                    description = panelPlaylist.description,
                    coverUrl = panelPlaylist.coverUrl,
                    isFeatured = panelPlaylist.isFeatured
                )
                existing.id
            }
            // Track ids are converted to local ids and limited to tracks imported in this run, so
            // a playlist never references a missing track.
            val mappedTrackIds = panelPlaylist.trackIds
                .map { UpMusicPanelSource.toLocalTrackId(it) }
                .filter { it in importedIdSet }
            dao.replacePlaylistTracks(playlistId, mappedTrackIds)
        }
        // Only playlists with the panel key prefix that this catalog did not list are deleted.
        // Other remote playlists are left alone.
        dao.getAllRemotePlaylists()
            .filter { it.remoteId?.startsWith("panel_pl:") == true && it.remoteId !in panelPlaylistIds }
            .forEach { dao.deletePlaylist(it.id) }

        // The revision is saved only after the full sync has finished, so a failure before this
        // point makes the next call retry the full sync.
        if (fullData.manifest.revision.isNotBlank() && fullData.manifest.revision != "0") {
            prefs.edit().putString("last_panel_revision", fullData.manifest.revision).apply()
        }

        // Revision, maintenance and streaming fields come from the full catalog's manifest, while
        // update fields reuse the values merged earlier.
        return@withContext PanelSyncSummary(
            revision = fullData.manifest.revision,
            minVersion = effectiveMinVersion,
            currentVersion = effectiveCurrentVersion,
            forceUpdate = effectiveForceUpdate,
            updateUrl = effectiveUpdateUrl,
            updateMessage = effectiveUpdateMessage,
            maintenanceMode = fullData.manifest.maintenanceMode,
            maintenanceMessage = fullData.manifest.maintenanceMessage,
            streamingPriority = fullData.manifest.streamingPriority,
            importedTracks = fullData.tracks.size,
            importedCatalogInstances = fullData.catalogs.size,
            importedPlaylists = fullData.playlists.size,
            syncedAtEpochMs = syncedAt,
            updateAvailable = effectiveUpdateAvailable
        )
    }

}
