/*
 * Builds Media3 data sources that choose, per open call, between a vault source and a source from
 * the fallback factory, using the URI scheme. The router remembers the source it opened, so read,
 * getUri, getResponseHeaders and close all act on that one until close clears it.
 */
package com.example.playback

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.example.data.offline.OfflineVaultManager
import java.io.IOException

/**
 * Fábrica de fontes para o Media3. Entrega:
 * - Conteúdo protegido (`upmusic-vault://`) → OfflineVaultDataSource.
 * - Tudo o resto → fonte criada pela fábrica de recurso.
 */
class UpMusicDataSourceFactory(
    private val fallbackFactory: DataSource.Factory,
    private val vaultManager: OfflineVaultManager,
) : DataSource.Factory {

    /**
     * Each call makes a new fallback and vault source pair, so routers share only vaultManager.
     */
    override fun createDataSource(): DataSource {
        val fallback = fallbackFactory.createDataSource()
        val vaultSource = OfflineVaultDataSource(vaultManager)
        return UpMusicRoutingDataSource(fallback, vaultSource)
    }

    /**
     * Encaminha cada chamada pela fonte correta segundo o scheme do URI
     * ("upmusic-vault://" ou a fonte de recurso).
     */
    private class UpMusicRoutingDataSource(
        private val fallbackDataSource: DataSource,
        private val vaultDataSource: OfflineVaultDataSource,
    ) : DataSource {

        private var activeSource: DataSource? = null

        /**
         * Both sources get the listener because which one will open is not known yet.
         */
        override fun addTransferListener(transferListener: TransferListener) {
            fallbackDataSource.addTransferListener(transferListener)
            vaultDataSource.addTransferListener(transferListener)
        }

        override fun open(dataSpec: DataSpec): Long {
            val isVaultSource = dataSpec.uri.scheme == "upmusic-vault"
            activeSource = if (isVaultSource) vaultDataSource else fallbackDataSource
            return activeSource!!.open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            activeSource?.read(buffer, offset, length)
                ?: throw IOException("DataSource não aberto.")

        override fun getUri(): Uri? = activeSource?.uri

        override fun getResponseHeaders(): Map<String, List<String>> =
            activeSource?.responseHeaders ?: emptyMap()

        override fun close() {
            try {
                activeSource?.close()
            } finally {
                // Runs even if close throws, so a later read raises IOException rather than
                // reaching a closed source.
                activeSource = null
            }
        }
    }
}
