/*
 * Defines the reusable inner content of the panel dialog's update, retry, optional-update and
 * later buttons as RowScope composable lambdas. Each one resolves its label from string resources
 * at composition time, so the text follows the current locale.
 */
package com.example

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.coolMist

private val buttonUpdateContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.panel_update_button),
        fontWeight = FontWeight.Bold
    )
}

/**
 * The icon has a null contentDescription, so accessibility services read only the text label. The
 * 8 dp spacer separates the icon from that label.
 */
private val buttonRetryContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Refresh, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.panel_retry_button))
}

private val buttonOptionalUpdateContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.panel_optional_update_button),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Uses coolMist with Medium weight instead of Bold, so this choice looks secondary next to the
 * optional-update button.
 */
private val buttonLaterContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.panel_optional_update_later),
        color = coolMist,
        fontWeight = FontWeight.Medium
    )
}
