/*
 * Binds one radio to the play handler so the card can call it without arguments.
 */
package com.example.ui.screens

import com.example.data.panel.PanelRadioItem
import kotlin.Unit

internal class RadioPlayAction(
    private val onPlayRadio: (PanelRadioItem) -> Unit,
    private val radio: PanelRadioItem
) : () -> Unit {
    override fun invoke() = onPlayRadio(radio)
}
