/*
 * Fetches the plans catalog, throwing HttpException on non-2xx responses and returning the raw
 * body text with its parsed form.
 */
package com.example.data.panel

import retrofit2.HttpException

internal suspend fun UpMusicPanelSource.fetchPlansCatalog(
    activationCode: String?,
    bearerToken: String?,
): Pair<String, PanelPlansCatalogResponse> {
    // Só envia o código se tiver exatamente 8 dígitos.
    val codeDigits = activationCode?.filter(Char::isDigit)?.takeIf { it.length == 8 }
    val auth = bearerToken?.trim()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
    val response = api.getPlans(codeDigits, auth)
    if (!response.isSuccessful) throw HttpException(response)
    // A successful response with no body passes an empty string to the parser.
    val raw = response.body()?.use { it.string() }.orEmpty()
    val parsed = PanelJsonParser.parsePlansCatalogResponse(raw)
    return raw to parsed
}
