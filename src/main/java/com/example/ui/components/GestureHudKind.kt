/*
 * Eight feedback kinds: seek back or forward, track skips, favorite toggles and play state.
 */
package com.example.ui.components

enum class GestureHudKind {
    SEEK_BACK, SEEK_FORWARD, NEXT_TRACK, PREVIOUS_TRACK, FAVORITED, UNFAVORITED, PLAYING, PAUSED
}
