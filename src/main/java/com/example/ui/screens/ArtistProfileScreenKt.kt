/*
 * Holds reusable composable lambdas for the artist profile screen: the back icon, the play-all and
 * shuffle-all button bodies, the retry label, two section titles, and the loading and empty-tracks
 * cards. Each is a @JvmField val on one object, so every use shares the same lambda instance.
 * Lambdas with a RowScope receiver fit button content slots, while the LazyItemScope ones can be
 * passed directly as lazy list items. The two card items wrap an inner content lambda from this
 * object in a Surface. Strings are read with stringResource when a lambda runs, so they follow the
 * current locale.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.CoolMist
import com.example.ui.theme.DeepNavySurface
import com.example.ui.theme.ElectricAzure
import com.example.ui.theme.ElevatedCobaltSurface
import com.example.ui.theme.IceWhite
import com.example.ui.theme.LuminousCyan
import com.example.ui.theme.SkyGlow

// Static composable content shared by the artist profile screen.
internal object ArtistProfileScreenSingletons {
    /**
     * The description comes from a string resource so accessibility services can announce the back
     * action. The tint is fixed to IceWhite and does not change with the theme.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.cd_back),
            tint = IceWhite,
        )
    }

    /**
     * The RowScope receiver lets this body be placed in a row-based content slot. The icon has a
     * null description because the Text beside it already labels the button. A 6.dp spacer
     * separates the icon from the label.
     */
    @JvmField
    val playAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.action_play_all),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Uses the same layout as the play-all body, but the label is not bold, so play-all stays the
     * stronger of the two.
     */
    @JvmField
    val shuffleAllButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Shuffle, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.action_shuffle_all))
    }

    /**
     * Stacks the message above a progress bar, with 16.dp padding and 10.dp between the two.
     */
    @JvmField
    val bioLoadingContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.artist_bio_loading),
                color = SkyGlow,
                style = MaterialTheme.typography.bodyMedium,
            )
            // No progress value is passed, so the bar is indeterminate. The clip rounds its ends
            // to 4.dp corners.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)),
                color = LuminousCyan,
                trackColor = ElevatedCobaltSurface,
            )
        }
    }

    /**
     * Padding is applied before the border, so the faint 0.28-alpha outline is drawn inside the
     * 20.dp side inset. The outline uses the same 18.dp radius as the Surface shape so it follows
     * the card's corners.
     */
    @JvmField
    val bioLoadingItem: @Composable LazyItemScope.() -> Unit = {
        val shape = RoundedCornerShape(18.dp)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .border(
                    1.dp,
                    ElectricAzure.copy(alpha = 0.28f),
                    RoundedCornerShape(18.dp),
                ),
            shape = shape,
            color = DeepNavySurface,
            content = bioLoadingContent,
        )
    }

    /**
     * Only a bold label is shown here, with no icon.
     */
    @JvmField
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.artist_retry),
            color = SkyGlow,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Uses the same style as tracksTitleItem; only the string differs.
     */
    @JvmField
    val catalogsTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.artist_catalogs_title),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = IceWhite,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold,
            ),
        )
    }

    @JvmField
    val tracksTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.artist_tracks_title),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = IceWhite,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold,
            ),
        )
    }

    /**
     * The 24.dp padding gives the message more room than the 16.dp loading content.
     */
    @JvmField
    val emptyTracksContent: @Composable () -> Unit = {
        Text(
            stringResource(R.string.artist_empty_tracks),
            modifier = Modifier.padding(24.dp),
            color = CoolMist,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Uses the same card shape and color as bioLoadingItem, but without a border.
     */
    @JvmField
    val emptyTracksItem: @Composable LazyItemScope.() -> Unit = {
        val shape = RoundedCornerShape(18.dp)
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            shape = shape,
            color = DeepNavySurface,
            content = emptyTracksContent,
        )
    }
}
