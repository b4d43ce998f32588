/*
 * Fixed set of four library tabs, declared in this order.
 */
package com.example.ui.viewmodel

enum class LibraryTab { PLAYLISTS, TRACKS, ALBUMS, ARTISTS }
