/*
 * Keeps the checkout state's plan list and selection in step with each emitted list of plans.
 */
package com.example.ui.viewmodel

import com.example.data.panel.PanelPlanItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Updates the plan checkout state with each non-empty list of plans, keeping the selected
 * plan if it is still offered and otherwise falling back to the default plan.
 */
internal class PlanCheckoutCollector(
    private val model: UpMusicViewModel,
) : FlowCollector<List<PanelPlanItem>> {
    override suspend fun emit(value: List<PanelPlanItem>) {
        // An empty list is ignored, leaving the previous plans and selection.
        if (value.isNotEmpty()) {
            model._planCheckoutState.update { state ->
                state.copy(
                    plans = value,
                    selectedPlanId = if (value.any { it.id == state.selectedPlanId }) {
                        state.selectedPlanId
                    } else {
                        model.pickDefaultPlanId(value)
                    },
                )
            }
        }
    }
}
