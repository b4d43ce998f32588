/*
 * Triggers a radios refresh and returns the resulting radio list directly.
 */
package com.example.data.repository

import com.example.data.panel.PanelRadioItem

suspend fun MusicRepository.radiosJob(): List<PanelRadioItem> = refreshRadios()
