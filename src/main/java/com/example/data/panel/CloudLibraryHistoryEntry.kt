/*
 * One played item: its media kind, target id, optional labels and play time.
 */
package com.example.data.panel

data class CloudLibraryHistoryEntry(
    val mediaType: String = "track",
    val targetId: String,
    val title: String? = null,
    val subtitle: String? = null,
    val playedAtMs: Long = 0L,
)
