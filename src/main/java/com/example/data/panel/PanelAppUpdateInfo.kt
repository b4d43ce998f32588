/*
 * Holds app update status in which any field may be absent: the strings default to null and both
 * flags default to false.
 */
package com.example.data.panel

data class PanelAppUpdateInfo(
    val minVersion: String? = null,
    val currentVersion: String? = null,
    val forceUpdate: Boolean = false,
    val updateAvailable: Boolean = false,
    val updateUrl: String? = null,
    val updateMessage: String? = null,
    val changelog: String? = null,
)
