/*
 * Holds an immutable snapshot of panel sync progress, maintenance and update flags, version info,
 * content counts and any error, whose defaults describe the state before any sync.
 */
package com.example.data.panel

/**
 * As a data class, updates go through copy, naming only changed fields.
 */
data class PanelSyncUiState(
    val isSyncing: Boolean = false,
    val hasSyncedOnce: Boolean = false,
    val revision: String? = null,
    val streamingPriority: String? = null,
    val lastSyncedAt: Long? = null,
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String? = null,
    val forceUpdate: Boolean = false,
    val isUpdateAvailable: Boolean = false,
    val minVersion: String? = null,
    val currentVersion: String? = null,
    val updateUrl: String? = null,
    val updateMessage: String? = null,
    val panelTrackCount: Int = 0,
    val panelCatalogCount: Int = 0,
    val panelPlaylistCount: Int = 0,
    val errorMessage: String? = null,
)
