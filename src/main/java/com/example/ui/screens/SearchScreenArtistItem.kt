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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Play
import com.example.data.model.Track
import com.example.ui.components.TrackArtwork
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.viewmodel.ArtistSummary

internal class SearchScreenArtistItem(
    private val items: List<*>,
    private val onRecordHistory: () -> Unit,
    private val onOpenArtist: (ArtistSummary) -> Unit,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
      var dirty = changed
      // Bits 0x06 describe scope. When the caller left them unset, the composer is asked, and
      // dirty records 0x04 for changed or 0x02 for unchanged.
      if ((changed and 0x06) == 0) {
        dirty = dirty or
            if (composer.changed(scope)) 0x04
            else 0x02
      }
      // Bits 0x30 work the same way for index: 0x20 means changed and 0x10 unchanged. For example,
      // changed 0x80 with both values unchanged gives dirty 0x92, so the row is skipped. If index
      // changed, dirty is 0xA2, which masks with 0x93 to 0x82, so the row is rebuilt. Changed 0
      // gives dirty 0x12, which is always rebuilt.
      if ((changed and 0x30) == 0) {
        dirty = dirty or
            if (composer.changed(index)) 0x20
            else 0x10
      }
      // Skip only when neither scope nor index changed and the composer allows skipping.
      if ((dirty and 0x93) != 0x92 || !composer.skipping) {
        if (isTraceInProgress()) {
          traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The cast throws if the element at this index is not an ArtistSummary.
        val artist = items[index] as ArtistSummary
        // The endReplaceGroup call below must close this group.
        composer.startReplaceGroup(-725144809)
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
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
    }
}
