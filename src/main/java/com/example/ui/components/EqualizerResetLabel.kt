/*
 * Label of the equalizer sheet's reset button.
 */
package com.example.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.R
import com.example.ui.theme.skyGlow

@Composable
fun EqualizerResetLabel() {
    Text(stringResource(R.string.eq_reset), color = skyGlow)
}
