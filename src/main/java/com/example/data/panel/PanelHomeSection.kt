/*
 * Holds one titled home-screen section: its kind, optional subtitle and ordered items.
 */
package com.example.data.panel

data class PanelHomeSection(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val kind: PanelHomeItemKind,
    val items: List<PanelHomeSectionItem>
)
