/*
 * One gesture feedback value; data-class equality compares id, kind and customLabel together.
 */
package com.example.ui.components

data class GestureHudFeedback(
    val id: Long,
    val kind: GestureHudKind,
    val customLabel: String? = null
)
