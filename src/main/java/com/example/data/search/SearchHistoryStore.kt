/*
 * Keeps search queries, most recent first, in SharedPreferences as a JSON array and mirrors them
 * in a StateFlow for observers. The flow is seeded from storage at construction, with stored
 * entries normalized, filtered and deduplicated. Each change builds a new list, writes it with an
 * asynchronous apply, then replaces the flow value. Queries match case-insensitively after
 * trimming and collapsing whitespace.
 */
package com.example.data.search

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import java.util.Locale

class SearchHistoryStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Declared after prefs because property initializers run in order and loadStoredHistory reads
     * prefs.
     */
    private val _history = MutableStateFlow(loadStoredHistory())
    val history: StateFlow<List<String>> = _history.asStateFlow()

    fun recordQuery(rawQuery: String) {
        val normalized = normalizeQuery(rawQuery)
        if (normalized.length < MIN_QUERY_LENGTH) return

        val normalizedKey = normalized.lowercase(Locale.ROOT)
        val nextHistory = ArrayList<String>(MAX_HISTORY_ITEMS)
        nextHistory += normalized

        // Example: recording "Jazz" over ["rock", "jazz"] gives ["Jazz", "rock"], because the new
        // spelling moves to the front, the older duplicate is dropped and the list stays capped at
        // MAX_HISTORY_ITEMS.
        for (item in _history.value) {
            if (nextHistory.size >= MAX_HISTORY_ITEMS) break
            if (item.lowercase(Locale.ROOT) == normalizedKey) continue
            nextHistory += item
        }

        persist(nextHistory)
    }

    fun removeQuery(query: String) {
        val normalizedKey = normalizeQuery(query).lowercase(Locale.ROOT)
        if (normalizedKey.isEmpty()) return

        val nextHistory = _history.value.filterNot {
            it.lowercase(Locale.ROOT) == normalizedKey
        }
        // When nothing matched, there is no disk write and no flow emission.
        if (nextHistory.size == _history.value.size) return

        persist(nextHistory)
    }

    fun clearAll() {
        // Still removes a stored key when the in-memory list is empty, for example when the stored
        // data failed to parse.
        if (_history.value.isEmpty() && !prefs.contains(KEY_HISTORY_JSON)) return
        prefs.edit().remove(KEY_HISTORY_JSON).apply()
        _history.value = emptyList()
    }

    private fun persist(items: List<String>) {
        val json = JSONArray().apply {
            items.forEach { item -> put(item) }
        }
        prefs.edit().putString(KEY_HISTORY_JSON, json.toString()).apply()
        _history.value = items
    }

    private fun loadStoredHistory(): List<String> {
        val raw = prefs.getString(KEY_HISTORY_JSON, null) ?: return emptyList()
        // Unparseable JSON yields an empty history instead of throwing from the constructor.
        return runCatching {
            val json = JSONArray(raw)
            val dedupe = HashSet<String>(json.length())
            val result = ArrayList<String>(minOf(json.length(), MAX_HISTORY_ITEMS))

            for (index in 0 until json.length()) {
                if (result.size >= MAX_HISTORY_ITEMS) break
                val normalized = normalizeQuery(json.optString(index, ""))
                if (normalized.length < MIN_QUERY_LENGTH) continue

                val key = normalized.lowercase(Locale.ROOT)
                if (!dedupe.add(key)) continue
                result += normalized
            }
            result
        }.getOrElse { emptyList() }
    }

    private fun normalizeQuery(raw: String): String = raw.trim().replace(MULTI_SPACE_REGEX, " ")

    companion object {
        private const val PREFS_NAME = "upmusic_search_history_prefs"
        private const val KEY_HISTORY_JSON = "recent_queries_v1"
        const val MAX_HISTORY_ITEMS = 12
        const val MIN_QUERY_LENGTH = 2
        private val MULTI_SPACE_REGEX = Regex("\\s+")
    }
}
