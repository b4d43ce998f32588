/*
 * Turns any exception from the request or parsing into null; use closes the response body either
 * way.
 */
package com.example.data.panel

/**
 * Catálogos publicados; retorna null se a requisição ou a leitura falhar.
 */
internal suspend fun UpMusicPanelSource.fetchCatalogs(): Pair<String, List<PanelCatalogItem>>? =
    runCatching {
        api.getCatalogs().use { body ->
            PanelJsonParser.parseCatalogsResponse(body.string())
        }
    }.getOrNull()
