/*
 * Reads the bootstrap body and closes it; request errors propagate, while null comes from the
 * parser.
 */
package com.example.data.panel

/** Baixa e interpreta o manifesto de bootstrap do painel. */
internal suspend fun UpMusicPanelSource.fetchBootstrapManifest(): PanelBootstrapManifest? {
    return api.getBootstrap().use { body ->
        PanelJsonParser.parseBootstrap(body.string())
    }
}
