/*
 * Holds fixed Compose content pieces as top-level values, so each one is created once and the same
 * instance is reused on every read instead of a new lambda at each recomposition. It includes a
 * back icon, delete icons with the error tint, and row contents that pair an icon with a label. It
 * also has an empty-list placeholder for a lazy list and text slots whose strings are named for
 * clearing downloads. Each piece reads its strings and colours from resources and the theme when
 * it is composed, so locale or theme changes still show.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.coolMist

/**
 * The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing toward the start
 * edge.
 */
@Suppress("ktlint:standard:property-naming")
internal val `lambda-1`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.cd_back)) }

@Suppress("ktlint:standard:property-naming")
internal val `lambda-2`: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = stringResource(R.string.action_delete), tint = MaterialTheme.colorScheme.error) }

/**
 * This is the same delete icon as above, but its content description comes from the
 * clear-downloads title string.
 */
@Suppress("ktlint:standard:property-naming")
internal val `lambda-3`: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = stringResource(R.string.dialog_clear_downloads_title), tint = MaterialTheme.colorScheme.error) }

/**
 * The RowScope receiver means this can only fill a slot that expects row content. The icon's
 * description is null because the text beside it already labels it, and the 6.dp spacer separates
 * the two.
 */
@Suppress("ktlint:standard:property-naming")
internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.PlayArrow,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = stringResource(R.string.action_play_all),
        fontWeight = FontWeight.Bold
    )
}

/**
 * This has the same icon, spacer and text layout as the play-all content, but the label is not
 * bold.
 */
@Suppress("ktlint:standard:property-naming")
internal val `lambda-5`: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Shuffle,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = stringResource(R.string.action_shuffle_all))
}

/**
 * The LazyItemScope receiver makes this a single lazy-list item. The box fills the width with
 * 32.dp padding on all sides and centres the message.
 */
@Suppress("ktlint:standard:property-naming")
internal val `lambda-6`: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Nenhuma faixa nesta coleção ainda",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Suppress("ktlint:standard:property-naming")
internal val `lambda-7`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.dialog_clear_downloads_title))
}

@Suppress("ktlint:standard:property-naming")
internal val `lambda-8`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.dialog_clear_downloads_body))
}

@Suppress("ktlint:standard:property-naming")
internal val `lambda-9`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_delete),
        color = MaterialTheme.colorScheme.error
    )
}

/**
 * The label takes the coolMist theme colour, while the delete label uses the scheme's error
 * colour.
 */
@Suppress("ktlint:standard:property-naming")
internal val `lambda-10`: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_cancel),
        color = coolMist
    )
}
