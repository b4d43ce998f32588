/*
 * Exposes a vault decrypt session as an InputStream; closing the stream closes the session.
 */
package com.example.playback

import com.example.data.offline.OfflineVaultManager
import java.io.InputStream

internal class VaultDecryptInputStream(
    private val session: OfflineVaultManager.VaultDecryptSession
) : InputStream() {
    override fun read(): Int {
        val b = ByteArray(1)
        val n = session.read(b, 0, 1)
        // A zero or negative count ends the stream, and the byte is masked so that, for example,
        // -1 reads as 255.
        return if (n <= 0) -1 else b[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // Zero-length reads return without touching the session.
        if (len == 0) return 0
        val read = session.read(b, off, len)
        return if (read <= 0) -1 else read
    }

    override fun close() {
        session.close()
    }
}
