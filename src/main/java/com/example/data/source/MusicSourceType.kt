/*
 * Enum of music source types, each carrying the string used as its storage key.
 */
package com.example.data.source

enum class MusicSourceType(val storageKey: String) {
    PANEL_API("PANEL_API")
}
