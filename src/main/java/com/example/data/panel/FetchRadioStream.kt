/*
 * Builds an exclude parameter from recent track IDs, requests a radio batch on the primary route
 * and then the alias route, and hands the body text to PanelJsonParser.
 */
package com.example.data.panel

import retrofit2.HttpException

/**
 * Fetches a batch of panel tracks for a radio stream, falling back to the alias route when needed.
 *
 * Behavior:
 * - Sanitize and deduplicate remote track IDs from [excludeRemoteIds].
 * - Limit the exclude list to the most recent 120 entries.
 * - If the constructed exclude parameter is blank, pass null.
 * - Try the primary API request with the provided limit clamped to 1..100.
 * - If the primary returns 404 or 405, fall back to the alias request.
 * - If the final response is not successful, throw HttpException with that response.
 * - If the response body is null or blank, return PanelRadioStreamResult(null, null).
 * - Otherwise parse the raw body with PanelJsonParser.parseRadioStreamResponse.
 */
suspend fun fetchRadioStream(
    api: UpMusicPanelApi,
    excludeRemoteIds: List<String>,
    idOrGenre: String,
    limit: Int,
): PanelRadioStreamResult {
    // For [" a ", "", "b", " a"] this gives "a,b": distinct keeps first occurrences, so takeLast
    // keeps the last 120 unique IDs; an empty input yields null.
    val ex = excludeRemoteIds
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .takeLast(120)
        .joinToString(",")
        .takeIf { it.isNotBlank() }

    // For example, 0 becomes 1 and 250 becomes 100.
    fun safeLimit(n: Int): Int = n.coerceIn(1, 100)

    var r = api.getRadioStream(idOrGenre, safeLimit(limit), ex)
    // The alias is tried once, and its response replaces the primary's even if it also fails.
    if (r.code() == 404 || r.code() == 405) {
        r = api.getRadioStreamAlias(idOrGenre, safeLimit(limit), ex)
    }
    if (!r.isSuccessful) {
        throw HttpException(r)
    }

    // use closes the body, and a null body becomes an empty string.
    val rawBody = r.body()?.use { body -> body.string() }.orEmpty()
    if (rawBody.isBlank()) {
        return PanelRadioStreamResult()
    }
    return PanelJsonParser.parseRadioStreamResponse(rawBody)
}
