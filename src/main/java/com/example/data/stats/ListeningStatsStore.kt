/*
 * Keeps running listening totals and a daily activity streak in shared preferences and publishes
 * them as a StateFlow. Each update takes the lock, reads the current value, computes the next
 * streak from the last active day and today's epoch day, publishes the copy and then persists it.
 * The flow is seeded once from stored values at construction, so later reads never go back to
 * preferences. Companion helpers turn second counts into display strings.
 */
package com.example.data.stats

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ListeningStatsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Serializes each read-modify-write so two concurrent updates cannot read the same value and
     * drop an increment.
     */
    private val lock = Any()
    /**
     * Runs during construction and reads prefs, which is declared above and so is assigned first;
     * moving this line above prefs would read it before it is assigned.
     */
    private val _stats = MutableStateFlow(loadInitial())
    val stats: StateFlow<ListeningTimeStats> = _stats.asStateFlow()

    fun addListeningSeconds(seconds: Long, nowMs: Long = System.currentTimeMillis()) {
        // Zero or negative seconds return early, leaving both the totals and the streak untouched.
        if (seconds <= 0L) return
        synchronized(lock) {
            val current = _stats.value
            // Truncates epoch millis to whole UTC days, so the day changes at UTC midnight;
            // 86_400_000 ms is day 1.
            val todayEpoch = TimeUnit.MILLISECONDS.toDays(nowMs)
            val nextStreak = computeUpdatedStreak(
                lastActiveDayEpoch = current.lastActiveDayEpoch,
                todayEpoch = todayEpoch,
                currentStreak = current.activeDaysStreak
            )
            val updated = current.copy(
                totalListeningSeconds = current.totalListeningSeconds + seconds,
                lastActiveDayEpoch = todayEpoch,
                activeDaysStreak = nextStreak
            )
            // The flow is set before persisting, and apply writes to disk asynchronously, so
            // collectors see the new value first.
            _stats.value = updated
            persist(updated)
        }
    }

    /**
     * Counts one play and marks today active without adding time, so a play alone keeps the streak
     * going.
     */
    fun recordTrackPlayEvent(nowMs: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            val current = _stats.value
            val todayEpoch = TimeUnit.MILLISECONDS.toDays(nowMs)
            val nextStreak = computeUpdatedStreak(
                lastActiveDayEpoch = current.lastActiveDayEpoch,
                todayEpoch = todayEpoch,
                currentStreak = current.activeDaysStreak
            )
            val updated = current.copy(
                totalPlayEvents = current.totalPlayEvents + 1L,
                lastActiveDayEpoch = todayEpoch,
                activeDaysStreak = nextStreak
            )
            _stats.value = updated
            persist(updated)
        }
    }

    private fun loadInitial(): ListeningTimeStats {
        return ListeningTimeStats(
            totalListeningSeconds = prefs.getLong(KEY_TOTAL_SECONDS, 0L).coerceAtLeast(0L),
            totalPlayEvents = prefs.getLong(KEY_TOTAL_PLAYS, 0L).coerceAtLeast(0L),
            activeDaysStreak = prefs.getInt(KEY_STREAK_DAYS, 0).coerceAtLeast(0),
            lastActiveDayEpoch = prefs.getLong(KEY_LAST_ACTIVE_DAY, -1L)
        )
    }

    private fun persist(state: ListeningTimeStats) {
        prefs.edit()
            .putLong(KEY_TOTAL_SECONDS, state.totalListeningSeconds)
            .putLong(KEY_TOTAL_PLAYS, state.totalPlayEvents)
            .putInt(KEY_STREAK_DAYS, state.activeDaysStreak)
            .putLong(KEY_LAST_ACTIVE_DAY, state.lastActiveDayEpoch)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "upmusic_listener_stats"
        private const val KEY_TOTAL_SECONDS = "total_listening_sec_v1"
        private const val KEY_TOTAL_PLAYS = "total_play_events_v1"
        private const val KEY_STREAK_DAYS = "active_days_streak_v1"
        private const val KEY_LAST_ACTIVE_DAY = "last_active_day_epoch_v1"

        // Same day (or earlier) keeps the streak, the next day extends it, any gap restarts it at 1.
        internal fun computeUpdatedStreak(
            lastActiveDayEpoch: Long,
            todayEpoch: Long,
            currentStreak: Int
        ): Int {
            // With no recorded day the first activity starts the streak at 1.
            if (lastActiveDayEpoch < 0L) return 1
            val dayDelta = todayEpoch - lastActiveDayEpoch
            return when {
                // Example: last day 100 with streak 3 gives 3 on day 100, 4 on day 101 and 1 on
                // day 103; a stored streak of 0 becomes 1, or 2 on the next day.
                dayDelta <= 0L -> currentStreak.coerceAtLeast(1)
                dayDelta == 1L -> currentStreak.coerceAtLeast(1) + 1
                else -> 1
            }
        }

        /**
         * Truncates to whole minutes: 3_725 s is 62 min and gives "1h 2min", 3_600 gives "1h", 59
         * gives "< 1 min", and negatives count as zero.
         */
        fun formatListeningDuration(totalSeconds: Long): String {
            val safeSeconds = totalSeconds.coerceAtLeast(0L)
            val totalMinutesTruncated = safeSeconds / 60L
            val hours = totalMinutesTruncated / 60L
            val minutes = totalMinutesTruncated % 60L
            return when {
                hours > 0L && minutes > 0L -> "${hours}h ${minutes}min"
                hours > 0L -> "${hours}h"
                totalMinutesTruncated > 0L -> "$totalMinutesTruncated min"
                safeSeconds > 0L -> "< 1 min"
                else -> "0 min"
            }
        }

        /**
         * From 10 hours up the minutes are dropped: 37_000 s is 616 min and gives "10h", 5_400
         * gives "1h30m", and 45 gives "45s".
         */
        fun formatCompactDuration(totalSeconds: Long): String {
            val safeSeconds = totalSeconds.coerceAtLeast(0L)
            val totalMinutesTruncated = safeSeconds / 60L
            val hours = totalMinutesTruncated / 60L
            val minutes = totalMinutesTruncated % 60L
            return when {
                hours >= 10L -> "${hours}h"
                hours > 0L && minutes > 0L -> "${hours}h${minutes}m"
                hours > 0L -> "${hours}h"
                totalMinutesTruncated > 0L -> "${totalMinutesTruncated}m"
                safeSeconds > 0L -> "${safeSeconds}s"
                else -> "0m"
            }
        }
    }
}
