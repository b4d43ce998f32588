/*
 * The app logo in a round navy badge with a thin cyan rim. With glow on, a soft cyan halo is
 * drawn behind the badge; the logo itself fills 60% of the badge.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.deepNavySurface
import com.example.ui.theme.luminousCyan

/**
 * `size` is the outer box. With glow, the navy disc shrinks to 80% so the cyan halo shows as a
 * ring around it; without glow, the disc fills the box. The logo is 60% of `size` either way: at
 * 100dp with glow, a 60dp logo sits in an 80dp disc.
 */
@Composable
fun UpMusicLogoBadge(modifier: Modifier = Modifier, size: Dp, glow: Boolean = true) {
    Box(
        modifier = modifier
            .size(size)
            .then(
                if (glow) Modifier.background(Brush.radialGradient(listOf(luminousCyan.copy(alpha = 0.35f), Color.Transparent)))
                else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        // Both the background and the border take `CircleShape`, so the disc and its rim are round
        // without a separate clip.
        Box(
            modifier = Modifier
                .size(if (glow) size * 0.8f else size)
                .background(deepNavySurface, CircleShape)
                .border(1.dp, luminousCyan.copy(alpha = 0.45f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The content description is null, so accessibility services skip the logo as
            // decorative; a caller that needs it announced must add its own semantics.
            Image(
                painter = painterResource(R.drawable.ic_upmusic_logo),
                contentDescription = null,
                modifier = Modifier.size(size * 0.6f)
            )
        }
    }
}
