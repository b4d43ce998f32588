/*
 * Builds one PanelSyncPayload by fetching a bootstrap manifest, unless one is supplied, in
 * parallel with the catalog and playlist deltas, then merging the deltas over the manifest by id.
 * Only a bootstrap failure is fatal, and it becomes a retryable PanelSyncException. Failed delta
 * or track fetches fall back to null or empty. The merged tracks become entities with descending
 * timestamps, and the revision is chosen from the manifest or the deltas.
 */
package com.example.data.panel

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Одна загрузка bootstrap и дельта-источников с объединением в PanelSyncPayload. */
internal class PublishedCatalogFetch(
    private val existingBootstrap: PanelBootstrapManifest?,
    private val source: UpMusicPanelSource,
) {
    /**
     * The fetches are async children of coroutineScope, so a bootstrap failure also cancels the
     * delta requests still running alongside it.
     */
    suspend operator fun invoke(): PanelSyncPayload = coroutineScope {
        val bootstrapDeferred = if (existingBootstrap == null) {
            async {
                runCatching {
                    source.api.getBootstrap().use { response ->
                        PanelJsonParser.parseBootstrap(response.string())
                    }
                }.getOrElse {
                    throw PanelSyncException("Не удалось загрузить bootstrap-каталог: ${it.message}", retryable = true, cause = it)
                }
            }
        } else {
            null
        }
        // Any failure here becomes null, so a payload can still be built from the manifest alone.
        val catalogsDeferred = async { runCatching { source.api.getCatalogs().use { PanelJsonParser.parseCatalogsResponse(it.string()) } }.getOrNull() }
        val playlistsDeferred = async { runCatching { source.api.getPlaylists().use { PanelJsonParser.parsePlaylistsResponse(it.string()) } }.getOrNull() }

        // The non-null assertion holds because bootstrapDeferred is created exactly when
        // existingBootstrap is null.
        val manifest = existingBootstrap ?: bootstrapDeferred!!.await()
        val catalogsDelta = catalogsDeferred.await()
        val playlistsDelta = playlistsDeferred.await()
        // Tracks are fetched only when the manifest has none, and this request starts after both
        // deltas have been awaited.
        val tracksDelta = if (manifest.tracks.isNotEmpty()) {
            emptyList()
        } else {
            runCatching { source.api.getTracks().use { PanelJsonParser.parseTracksResponse(it.string()).second } }.getOrDefault(emptyList())
        }

        val catalogsById = linkedMapOf<String, PanelCatalogItem>().apply {
            manifest.catalogs.forEach { put(it.id, it) }
            catalogsDelta?.second.orEmpty().forEach { item ->
                val existing = get(item.id)
                // A delta item replaces the manifest entry but keeps the old cover when its own is
                // null, and stays featured if either side is featured; new ids are added at the
                // end.
                put(
                    item.id,
                    item.copy(
                        coverUrl = item.coverUrl ?: existing?.coverUrl,
                        isFeatured = existing?.isFeatured == true || item.isFeatured,
                    ),
                )
            }
        }

        val playlistsById = linkedMapOf<String, PanelPlaylistItem>().apply {
            manifest.playlists.forEach { put(it.id, it) }
            playlistsDelta?.second.orEmpty().forEach { item ->
                val existing = get(item.id)
                put(
                    item.id,
                    item.copy(
                        coverUrl = item.coverUrl ?: existing?.coverUrl,
                        isFeatured = existing?.isFeatured == true || item.isFeatured,
                        tracks = item.tracks.ifEmpty { existing?.tracks.orEmpty() },
                        trackIds = item.trackIds.ifEmpty { existing?.trackIds.orEmpty() },
                    ),
                )
            }
        }

        val tracksById = linkedMapOf<String, PanelTrackItem>().apply {
            (manifest.tracks + tracksDelta).forEach { put(it.id, it) }
            // Tracks embedded in playlists only fill gaps, so a manifest or fetched track with the
            // same id wins.
            playlistsById.values.flatMap { it.tracks }.forEach { track ->
                if (!containsKey(track.id)) put(track.id, track)
            }
        }

        val syncedAt = System.currentTimeMillis()
        // Each entity gets syncedAt minus its position, so the third track gets syncedAt - 2 and
        // timestamps fall in insertion order.
        val tracks = tracksById.values.mapIndexed { index, track ->
            source.toTrackEntity(track, track.catalogId?.let { catalogsById[it] }, syncedAt - index)
        }

        // A blank or "0" manifest revision gives way to the catalogs delta revision, then the
        // playlists one, and finally the original value.
        val revision = manifest.revision.takeIf { it.isNotBlank() && it != "0" }
            ?: catalogsDelta?.first
            ?: playlistsDelta?.first
            ?: manifest.revision

        PanelSyncPayload(
            manifest = manifest.copy(revision = revision),
            catalogs = catalogsById.values.toList(),
            playlists = playlistsById.values.toList(),
            tracks = tracks,
        )
    }
}
