/*
 * Records one track stored in the offline vault: its file, its audio size, its size on disk and
 * when it was downloaded.
 */
package com.example.data.offline

data class VaultStoredEntry(
    val trackId: String,
    val fileName: String,
    val plaintextBytes: Long,
    val encryptedFileBytes: Long,
    val downloadedAtEpochMs: Long
)
