/*
 * Names the five item kinds, matching PanelHomeFeed's item lists.
 */
package com.example.data.panel

enum class PanelHomeItemKind {
    TRACK,
    PLAYLIST,
    CATALOG,
    RADIO,
    LIVE_RADIO,
}
