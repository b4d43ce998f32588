/*
 * Draws one artist card in a lazy list. invoke takes the artist summary at index i and shows
 * artistCardContent inside a full-width rounded Surface. Tapping the card calls onOpenArtist with
 * the artist name. onPlayTrack is not used here but passed on, unchanged, to the card content.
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.local.TrackEntity
import com.example.ui.theme.deepNavySurface
import com.example.ui.viewmodel.ArtistSummary

internal class ArtistItemContent(
    private val items: List<ArtistSummary>,
    private val onOpenArtist: (String) -> Unit,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val artistRef = items[i]
        // The test tag is built from the artist name, so an artist named Solo gives
        // library_artist_card_Solo. This lets tests find one card.
        Surface(onClick = { onOpenArtist(artistRef.name) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("library_artist_card_${artistRef.name}"), shape = RoundedCornerShape(16.dp), color = deepNavySurface) {
            artistCardContent(artistRef, onPlayTrack)
        }
 
    }
}
