/*
 * Flat record of one sync result: revision, version and update flags, maintenance state, streaming
 * priority, item counts and sync time.
 */
package com.example.data.panel

data class PanelSyncSummary(
    val revision: String,
    val minVersion: String?,
    val currentVersion: String?,
    val forceUpdate: Boolean,
    val updateUrl: String?,
    val updateMessage: String?,
    val maintenanceMode: Boolean,
    val maintenanceMessage: String?,
    val streamingPriority: String?,
    val trackCount: Int,
    val catalogCount: Int,
    val playlistCount: Int,
    val syncedAt: Long,
    val updateAvailable: Boolean = false
)
