/*
 * Resolves an artist profile by first trying a name query, then falling back to a path lookup by
 * id, or by name when there is no id. Errors from the final lookup are thrown as HttpException
 * instead of being wrapped.
 */
package com.example.data.panel

import retrofit2.HttpException

internal suspend fun UpMusicPanelSource.fetchArtistProfileResult(
    artistName: String,
    artistId: String?,
    generate: Boolean
): PanelArtistProfile? {
    val name = artistName.trim()
    val id = artistId?.trim()?.takeIf { it.isNotBlank() }
    if (name.isBlank() && id == null) return null
    // When generate is true, null is passed instead of true, so only false is ever sent
    // explicitly.
    val generateFlag = if (generate) null else false

    if (name.isNotBlank()) {
        val byQuery = api.getArtistByName(query = name, generate = generateFlag)
        if (byQuery.isSuccessful) {
            val text = byQuery.body()?.use { it.string() }.orEmpty()
            PanelJsonParser.parseArtistProfileResponse(text, fallbackName = name)?.let { return it }
        } else if (byQuery.code() != 404 && id == null) {
            throw HttpException(byQuery)
        }
    }

    val byPath = api.getArtistByIdOrName(
        artistIdOrName = id ?: name,
        generate = generateFlag
    )
    if (!byPath.isSuccessful) throw HttpException(byPath)
    val text = byPath.body()?.use { it.string() }.orEmpty()
    // With a blank name, the id serves as the fallback name.
    return PanelJsonParser.parseArtistProfileResponse(text, fallbackName = name.ifBlank { id ?: "" })
}
