/*
 * Holds a track id, vault file, downloaded byte count and download time.
 */
package com.example.data.local

data class TrackDownloadRow(
    val id: String,
    val localVaultFile: String,
    val downloadedBytes: Long,
    val downloadedAt: Long
)
