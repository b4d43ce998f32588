/*
 * A read-only Media3 DataSource that serves a track's plaintext through a decrypt session from
 * OfflineVaultManager and honours the DataSpec position and length. open resolves the track id,
 * seeks the session and fixes bytesRemaining. read draws that count down, and close releases the
 * session. Transfer callbacks follow the BaseDataSource order of initializing, started, bytes
 * transferred and ended.
 */
package com.example.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.example.data.offline.OfflineVaultManager
import java.io.IOException

/**
 * DataSource somente leitura para cofres cifrados pelo OfflineVaultManager.
 *
 * A descriptografia ocorre sob demanda durante leitura/seek.
 */
class OfflineVaultDataSource(
    private val vaultManager: OfflineVaultManager
) : BaseDataSource(false) {

    private var currentUri: Uri? = null
    private var session: OfflineVaultManager.VaultDecryptSession? = null
    private var bytesRemaining: Long = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        currentUri = uri
        val trackId = OfflineVaultManager.extractTrackIdFromUri(uri)
            ?: throw IOException("URI inválida do cofre offline: $uri")

        transferInitializing(dataSpec)
        val openedSession = vaultManager.openDecryptedSession(trackId)
        val size = openedSession.plaintextLength

        // A position equal to the size is allowed and leaves zero bytes remaining. Only a position
        // past the end fails.
        if (dataSpec.position > size) {
            // The new session is not yet stored in session, so close would not release it; it is
            // closed here before throwing.
            openedSession.close()
            throw IOException("Posição de leitura fora do tamanho da faixa offline.")
        }

        openedSession.seek(dataSpec.position)
        val available = size - dataSpec.position
        // Example: size 1_000, position 400 and requested length 800 give 600 bytes remaining.
        // LENGTH_UNSET also gives 600.
        bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            minOf(dataSpec.length, available)
        } else {
            available
        }
        session = openedSession
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // End of input is reported once the requested range is used up, even if the session holds
        // more bytes.
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        val source = session ?: throw IOException("Sessão de cofre offline não está aberta.")
        // The cap keeps reads inside the range fixed in open. The value fits in an Int because it
        // never exceeds length.
        val toRead = minOf(length.toLong(), bytesRemaining).toInt()
        val read = source.read(buffer, offset, toRead)

        // A non-positive session read ends the stream early without changing bytesRemaining.
        if (read <= 0) {
            return C.RESULT_END_OF_INPUT
        }

        bytesRemaining -= read.toLong()
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = currentUri

    override fun close() {
        currentUri = null
        // The finally block clears the session and sends transferEnded even if closing throws. The
        // opened flag limits transferEnded to one call per successful open.
        try {
            session?.close()
        } finally {
            session = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }
}
