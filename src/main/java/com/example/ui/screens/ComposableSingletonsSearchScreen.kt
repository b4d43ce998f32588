/*
 * Holds the search screen's fixed pieces of UI as composable lambdas, each created once as a
 * property of a singleton object so every caller gets the same instance on every recomposition.
 * The receiver type of each lambda decides where it fits. Those on LazyItemScope go into lazy list
 * items, the one on RowScope goes into a slot whose content runs in a Row, and the receiverless
 * ones fill plain slots such as icons and placeholders. All text comes from string resources, so
 * it follows the app's locale. Colours come from the Material theme or the theme constants
 * luminousCyan and electricAzure. None of the lambdas reads or keeps state, so they can be used in
 * any order.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.electricAzure
import com.example.ui.theme.luminousCyan

/**
 * A collection of singleton composable lambdas used in the SearchScreen.
 */
object ComposableSingletonsSearchScreen {

    /**
     * The LazyItemScope receiver means this title can only be emitted as a lazy list item. Its
     * 20dp horizontal padding matches the section headers further down.
     */
    internal val lambda_navSearchTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.nav_search),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.displaySmall
        )
    }

    /**
     * Limiting the text to one line with an ellipsis makes a long translated placeholder shorten
     * in a narrow field instead of wrapping and making the field taller.
     */
    internal val lambda_searchPlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.search_placeholder),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     */
    internal val lambda_searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            tint = luminousCyan
        )
    }

    /**
     * Unlike the search icon, this one has a contentDescription, so screen readers announce it.
     */
    internal val lambda_clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(R.string.search_clear),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The 34dp circle holds a 20dp icon, which leaves (34 - 20) / 2 = 7dp of tinted margin on each
     * side. The background is electricAzure at 16% alpha, so the surface beneath shows through.
     */
    internal val lambda_voiceButton: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(electricAzure.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Rounded.Mic,
                contentDescription = stringResource(R.string.search_voice_cd),
                modifier = Modifier.size(20.dp),
                tint = luminousCyan
            )
        }
    }

    /**
     * This Column has no scope receiver, so it fills a plain slot rather than a list item. Its
     * children are left-aligned and sit 6dp apart.
     */
    internal val lambda_emptyState: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.search_empty_title),
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.search_empty_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * fillMaxWidth is what lets Alignment.Center centre the message across the list. Without it
     * the Box would shrink to the size of the text, and centring would have no visible effect.
     */
    internal val lambda_noResults: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.search_no_results),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }

    /**
     * The four filter headers differ only in their string resource. Their padding and style need
     * to change together, or the sections will stop lining up.
     */
    internal val lambda_filterTracksHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.filter_tracks),
            modifier = Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val lambda_filterAlbumsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.filter_albums),
            modifier = Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val lambda_filterArtistsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.filter_artists),
            modifier = Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    internal val lambda_playIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.PlayArrow,
            contentDescription = stringResource(R.string.cd_play),
            tint = luminousCyan
        )
    }

    internal val lambda_filterPlaylistsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.filter_playlists),
            modifier = Modifier.padding(horizontal = 20.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * The RowScope receiver lets this text be passed as the content of a composable that lays out
     * its children in a Row.
     */
    internal val lambda_clearAllText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.search_recent_clear_all),
            color = luminousCyan,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * At 18dp this icon is smaller than the Material3 Icon default of 24dp. The 0.75 alpha makes
     * it fainter than the clear icon, even though both use the same tint.
     */
    internal val lambda_removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = stringResource(R.string.search_recent_remove_cd),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f)
        )
    }
}
