/*
 * Holds a fixed set of Compose lambdas that draw the small, stateless pieces of the live radio
 * screens: filter chip labels, search field parts, chip icons, image placeholders, a list footer
 * and retry button content. Each value is typed to the slot it fills, so callers pass it straight
 * in as a parameter. The receiver types say where each lambda can go: plain `() -> Unit` for
 * generic slots, `SubcomposeAsyncImageScope` for Coil image states, `LazyItemScope` for a lazy
 * list item, and `RowScope` for button content. Text comes from `stringResource` at composition
 * time, so it follows the current locale and configuration.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FilterListOff
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.example.R
import com.example.ui.theme.coolMist
import com.example.ui.theme.electricAzure
import com.example.ui.theme.iceWhite
import com.example.ui.theme.skyGlow

/**
 * Each val is built once, when the object is first used, and the same lambda instance is handed
 * out every time. None of them read caller state, so one instance can serve every call site.
 */
internal object ComposableSingletons {
    /**
     * The Featured, Online and Clear labels take the theme's `labelMedium` and change only the
     * weight to SemiBold. `copy` keeps every other style property from the theme.
     */
    val FeaturedFilterLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.live_radios_filter_featured),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
    val OnlineFilterLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.live_radios_filter_online),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
    val ClearFilterLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.live_radios_filter_clear),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
        )
    }
    /**
     * Unlike the other filter labels, this one keeps the theme's default weight.
     */
    val AllFilterLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.live_radios_filter_all),
            style = MaterialTheme.typography.labelMedium
        )
    }
    /**
     * Limited to one line with an ellipsis, so a long translation can't make the search field
     * taller. The text is `coolMist` at 85% alpha.
     */
    val SearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.live_radios_search_placeholder),
            color = coolMist.copy(alpha = 0.85f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    /**
     * The search icon has no content description, so accessibility services skip it. The clear
     * icon below has one, since it marks something the user can act on.
     */
    val SearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, null, tint = skyGlow) }
    val ClearIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, stringResource(R.string.search_clear), tint = coolMist)
    }
    /**
     * `clip` comes before `background`, so the 16% azure fill is drawn inside the circle.
     * Centering the 20dp icon in the 34dp box leaves (34 − 20) / 2 = 7dp on each side. Only the
     * visuals are defined here; the click is handled by the caller.
     */
    val VoiceSearchButton: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(electricAzure.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Mic,
                contentDescription = stringResource(R.string.search_voice_cd),
                modifier = Modifier.size(20.dp),
                tint = skyGlow,
            )
        }
    }
    /**
     * These 16dp chip icons set no tint, so they take the content color of whatever chip hosts
     * them.
     */
    val SortIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Sort, null, Modifier.size(16.dp)) }
    val CheckIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Check, null, Modifier.size(18.dp), tint = skyGlow)
    }
    val StarIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Star, null, Modifier.size(16.dp)) }
    val WifiIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Wifi, null, Modifier.size(16.dp)) }
    val FilterOffIcon: @Composable () -> Unit = { Icon(Icons.Rounded.FilterListOff, null, Modifier.size(16.dp)) }
    /**
     * The Coil state argument is ignored. The loading and error placeholders draw the same radio
     * icon and differ only in alpha: 0.75 while loading, 0.85 on error.
     */
    val LoadingImagePlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Icon(
            Icons.Rounded.Radio, null, Modifier.size(26.dp),
            tint = iceWhite.copy(alpha = 0.75f),
        )
    }
    val ErrorImagePlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Icon(
            Icons.Rounded.Radio, null, Modifier.size(26.dp),
            tint = iceWhite.copy(alpha = 0.85f),
        )
    }
    /**
     * A full-width footer row for a lazy list that shows a 20dp spinner and a loading text,
     * centered as a pair.
     */
    val LoadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.2.dp,
                color = skyGlow,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = stringResource(R.string.live_radios_loading_more),
                color = coolMist,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    /**
     * `RetryContent` and `OutlinedRetryContent` have the same body. The `RowScope` receiver means
     * they run inside a button's content row, where the 6dp spacer separates the 18dp icon from
     * the text.
     */
    val RetryContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.live_radios_error_retry))
    }
    val OutlinedRetryContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.live_radios_error_retry))
    }
    /**
     * Uses the same string as `ClearFilterLabel` but without its SemiBold style.
     */
    val ClearLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.live_radios_filter_clear))
    }
    val RetryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.live_radios_error_retry))
    }
}
