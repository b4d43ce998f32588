/*
 * Triggers a live radios refresh and returns the resulting list directly.
 */
package com.example.data.repository

import com.example.data.panel.PanelLiveRadioItem

suspend fun MusicRepository.liveRadiosJob(): List<PanelLiveRadioItem> = refreshLiveRadios()
