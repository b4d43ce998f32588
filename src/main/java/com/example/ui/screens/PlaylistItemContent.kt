/*
 * Draws one playlist card in a lazy list. invoke takes the entry at index i and shows
 * playlistCardContent inside a full-width rounded Surface. Tapping the card calls onOpenCollection
 * with the PLAYLIST kind, the playlist's id and its name.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.PlaylistWithTracks
import com.example.ui.navigation.CollectionKind
import com.example.ui.theme.deepNavySurface

internal class PlaylistItemContent(
    private val items: List<PlaylistWithTracks>,
    private val onOpenCollection: (CollectionKind, String, String) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val playlistRef = items[i]
        // The click lambda captures the entry for this index, so opening a card passes that
        // playlist's own id and name.
        Surface(onClick = { onOpenCollection(CollectionKind.PLAYLIST, playlistRef.playlist.id.toString(), playlistRef.playlist.name) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), shape = RoundedCornerShape(16.dp), color = deepNavySurface) {
            playlistCardContent(playlistRef)
        }
 
    }
}
