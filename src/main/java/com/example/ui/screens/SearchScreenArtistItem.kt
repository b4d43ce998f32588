/*
 * Draws one artist card in a lazy search results list. Each call reads the element at the given
 * index as an ArtistSummary and shows a rounded row with circular artwork, the name, a fixed label
 * and, when the artist has tracks, a play button. A tap on the card or the button calls
 * onRecordHistory first, then onOpenArtist or onPlayTrack, so history is recorded before
 * navigation or playback starts.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.example.data.local.TrackEntity
import com.example.ui.components.TrackArtwork
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.viewmodel.ArtistSummary

internal class SearchScreenArtistItem(
    private val items: List<*>,
    private val onRecordHistory: () -> Unit,
    private val onOpenArtist: (ArtistSummary) -> Unit,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the element at this index is not an ArtistSummary.
        val artist = items[index] as ArtistSummary
        // The outer horizontal padding comes before clip and background, so it acts as a margin.
        // The inner padding comes after clickable, so the whole card stays tappable.
        Row(
          modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = 20.dp)
              .clip(RoundedCornerShape(14.dp))
              .background(ElevatedCobaltSurface)
              .clickable {
                onRecordHistory()
                onOpenArtist(artist)
              }
              .padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 10.dp)
              .testTag("search_artist_card_${artist.name}"),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          TrackArtwork(
            artworkPath = artist.artworkPath,
            contentDescription = artist.name,
            size = 44.dp,
            shape = CircleShape,
            title = artist.name,
          )
          Spacer(Modifier.width(12.dp))
          Column(Modifier.weight(1f)) {
            Text(
              text = artist.name,
              style = MaterialTheme.typography.titleSmall,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
            )
            Text(
              text = "Artista",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
          // The button is hidden for artists without tracks, which also keeps first() from
          // throwing on an empty list. Playback starts at the first track and passes the full list
          // as the queue.
          if (artist.tracks.isNotEmpty()) {
            IconButton(
              onClick = {
                onRecordHistory()
                onPlayTrack(artist.tracks.first(), artist.tracks)
              },
            ) {
              Icon(
                imageVector = Lucide.Play,
                contentDescription = "Reproducir",
                tint = ElectricAzure,
                modifier = Modifier.size(22.dp),
              )
            }
          }
        }
    }
}
