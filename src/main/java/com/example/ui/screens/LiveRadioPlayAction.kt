/*
 * Binds one station to the live radio play handler as a callback that takes no arguments.
 */
package com.example.ui.screens

import com.example.data.panel.PanelLiveRadioItem
import kotlin.Unit

internal class LiveRadioPlayAction(
    private val onPlayLiveRadio: (PanelLiveRadioItem) -> Unit,
    private val station: PanelLiveRadioItem
) : () -> Unit {
    override fun invoke() = onPlayLiveRadio(station)
}
