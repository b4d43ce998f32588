/*
 * Checks SearchHistoryStore and ListeningStatsStore on the Robolectric application, building a
 * second instance on the same app to show that what the first wrote is read back.
 */
package com.example.data

import com.example.data.search.SearchHistoryStore
import com.example.data.stats.ListeningStatsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchAndStatsStoresTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun recentSearchesKeepOrderCapLengthAndSurviveRestart() {
        val store = SearchHistoryStore(app)
        // "x" does not survive, and the spaced query is kept collapsed and trimmed. "ROCK
        // NACIONAL" replaces it regardless of case and moves to the front, leaving two entries.
        store.recordQuery("x")
        store.recordQuery("  rock   nacional ")
        store.recordQuery("jazz")
        store.recordQuery("ROCK NACIONAL")
        assertEquals(listOf("ROCK NACIONAL", "jazz"), store.history.value)

        (1..15).forEach { store.recordQuery("busca $it") }
        assertEquals(SearchHistoryStore.MAX_HISTORY_ITEMS, store.history.value.size)
        assertEquals("busca 15", store.history.value.first())
        assertEquals(store.history.value, SearchHistoryStore(app).history.value)

        // Removal ignores the surrounding spaces and the case.
        store.removeQuery(" BUSCA 15 ")
        assertEquals("busca 14", store.history.value.first())
        store.clearAll()
        assertEquals(emptyList<String>(), SearchHistoryStore(app).history.value)
    }

    @Test
    fun listeningStatsCountTimePlaysAndStreak() {
        val store = ListeningStatsStore(app)
        val day = 86_400_000L
        // The total is 3_000 + 725 = 3_725 seconds and the negative amount adds nothing. Days 10
        // and 11 are consecutive, giving a streak of 2, and the negative entry on day 20 does not
        // count as a day.
        store.addListeningSeconds(3_000, nowMs = 10 * day)
        store.recordTrackPlayEvent(nowMs = 11 * day)
        store.addListeningSeconds(725, nowMs = 11 * day)
        store.addListeningSeconds(-5, nowMs = 20 * day)
        val stats = store.stats.value
        assertEquals(3_725L, stats.totalListeningSeconds)
        assertEquals(1L, stats.totalPlayEvents)
        assertEquals(2, stats.activeDaysStreak)
        // 3_725 seconds is 1 h 2 min 5 s; both formats drop the seconds.
        assertEquals("1h 2min", ListeningStatsStore.formatListeningDuration(stats.totalListeningSeconds))
        assertEquals("1h2m", ListeningStatsStore.formatCompactDuration(stats.totalListeningSeconds))
        assertEquals(stats, ListeningStatsStore(app).stats.value)

        // Days 12 and 13 pass with nothing, so a play on day 14 resets the streak to 1.
        store.recordTrackPlayEvent(nowMs = 14 * day)
        assertEquals(1, store.stats.value.activeDaysStreak)
        assertEquals("< 1 min", ListeningStatsStore.formatListeningDuration(59))
        // 37_000 seconds is 10 h 16 min 40 s, yet the compact form here gives only the hours.
        assertEquals("10h", ListeningStatsStore.formatCompactDuration(37_000))
    }
}
