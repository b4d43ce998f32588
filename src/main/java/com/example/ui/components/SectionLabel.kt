/*
 * Header of a list section: a small tinted icon and an upper-case title in the same tint.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The icon is decorative, so accessibility services read only the title. No click handling or
 * padding can be passed in; the outer vertical padding is fixed at 4dp.
 */
@Composable
fun SectionLabel(icon: ImageVector, title: String, tint: Color) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is fixed at 16dp and sits 8dp from the title. Both are centred vertically in
        // the row.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
        // Kotlin's uppercase() ignores the device locale, so "Recent" becomes "RECENT" everywhere.
        // Bold weight and 1sp letter spacing are layered over the theme's labelMedium.
        Text(
            text = title.uppercase(),
            color = tint,
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        )
    }
}
