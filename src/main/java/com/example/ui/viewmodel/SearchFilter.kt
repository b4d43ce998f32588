/*
 * Enumerates the result categories a search can be narrowed to.
 */
package com.example.ui.viewmodel

enum class SearchFilter {
    ALL,
    TRACKS,
    ALBUMS,
    ARTISTS,
    PLAYLISTS
}
