/*
 * Triggers a home feed refresh and returns the resulting feed directly.
 */
package com.example.data.repository

import com.example.data.panel.PanelHomeFeed

suspend fun MusicRepository.homeJob(): PanelHomeFeed? = refreshHomeFeed()
