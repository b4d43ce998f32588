/*
 * Triggers a plans refresh and returns the resulting plan list directly.
 */
package com.example.data.repository

import com.example.data.panel.PanelPlanItem

suspend fun MusicRepository.plansJob(): List<PanelPlanItem> = refreshPlans()
