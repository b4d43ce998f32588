/*
 * Holds the immutable state of the plan checkout screen, including the plan catalog, the selected
 * plan and payment method, partner binding, order generation and polling flags, and errors.
 * Computed properties derive the offered plans from the catalog's routing scenario and resolve the
 * selected plan against them with fallbacks. They also normalize the renewal code. Because these
 * are getters, each copied state recomputes them from its own fields.
 */
package com.example.ui.components

import com.example.data.panel.PanelPaymentOrder
import com.example.data.panel.PanelPlanItem
import com.example.data.panel.PanelPlansCatalogResponse
import com.example.data.panel.PlanPaymentMethod
import com.example.data.panel.PlansRoutingScenario

data class PlanCheckoutUiState(
    val isVisible: Boolean = false,
    val plansCatalog: PanelPlansCatalogResponse = PanelPlansCatalogResponse(),
    val plans: List<PanelPlanItem> = emptyList(),
    val isLoadingPlans: Boolean = false,
    val selectedPlanId: String = DEFAULT_FALLBACK_PLAN_ID,
    val selectedPaymentMethod: PlanPaymentMethod = PlanPaymentMethod.PIX,
    val activationCodeToRenew: String = "",
    val partnerCodeInput: String = "",
    val isBindingPartner: Boolean = false,
    val partnerBindSuccessMessage: String? = null,
    val isGeneratingCheckout: Boolean = false,
    val activeOrder: PanelPaymentOrder? = null,
    val isPollingOrder: Boolean = false,
    val isCheckingOrderNow: Boolean = false,
    val errorMessage: String? = null
) {
    companion object {
        const val DEFAULT_FALLBACK_PLAN_ID = "mensal_premium"

        val DEFAULT_FALLBACK_PLAN = PanelPlanItem(
            id = DEFAULT_FALLBACK_PLAN_ID,
            name = "Mensal Premium",
            description = "30 dias de acesso completo ao catálogo, playlists e rádios ao vivo (1 aparelho)",
            priceFormatted = "R$ 7,90",
            priceAmount = 7.9,
            originalPriceFormatted = "R$ 29,90",
            originalPriceAmount = 29.9,
            durationDays = 30,
            maxDevices = 1,
            periodLabel = "30 dias",
            badge = "Mais Popular",
            isFeatured = true,
            features = listOf(
                "Acesso ilimitado a músicas e playlists",
                "Rádios ao vivo e por gênero sem anúncios",
                "Liberação automática de código 8 dígitos",
                "1 aparelho conectado simultaneamente"
            )
        )
    }

    /**
     * Only the Mercado Pago PIX scenario offers plans. The `when` has no else branch, so adding a
     * scenario forces a compile error until it is handled here.
     */
    val effectivePlans: List<PanelPlanItem>
        get() = when (plansCatalog.getScenario()) {
            PlansRoutingScenario.MERCADO_PAGO_PIX -> {
                // Loaded plans take priority over plans embedded in the catalog. If both are
                // empty, the fallback plan keeps the list non-empty.
                val list = if (plans.isNotEmpty()) plans else plansCatalog.plans
                if (list.isNotEmpty()) list else listOf(DEFAULT_FALLBACK_PLAN)
            }
            PlansRoutingScenario.REQUIRES_PARTNER,
            PlansRoutingScenario.WHATSAPP_ONLY -> emptyList()
        }

    /**
     * Resolution order is matching id, then the featured plan, then the first plan, then the
     * fallback. In the partner and WhatsApp scenarios the list is empty, so this always yields the
     * fallback.
     */
    val selectedPlan: PanelPlanItem
        get() {
            val currentList = effectivePlans
            return currentList.find { it.id == selectedPlanId }
                ?: currentList.find { it.isFeatured }
                ?: currentList.firstOrNull()
                ?: DEFAULT_FALLBACK_PLAN
        }

    /**
     * For example, "1234-5678-9" keeps the digits "123456789" and takes "12345678", while "12-34"
     * gives "1234".
     */
    val normalizedCodeToRenew: String
        get() = activationCodeToRenew.filter { it.isDigit() }.take(8)

    /**
     * True only when at least eight digits were entered, so "12-34" does not count as a renewal.
     */
    val isRenewingExistingCode: Boolean
        get() = normalizedCodeToRenew.length == 8
}
