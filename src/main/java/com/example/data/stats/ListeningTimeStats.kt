/*
 * Snapshot of listening totals and streak; a last active day of -1 means none yet.
 */
package com.example.data.stats

data class ListeningTimeStats(
    val totalListeningSeconds: Long = 0L,
    val totalPlayEvents: Long = 0L,
    val activeDaysStreak: Int = 0,
    val lastActiveDayEpoch: Long = -1L
)
