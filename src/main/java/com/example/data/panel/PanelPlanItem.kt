/*
 * Holds one subscription plan's pricing, limits and display data, and derives its period and
 * device labels from those fields on each read.
 */
package com.example.data.panel

data class PanelPlanItem(
    val id: String,
    val name: String,
    val description: String = "",
    val priceFormatted: String,
    val priceAmount: Double = 0.0,
    val originalPriceFormatted: String? = null,
    val originalPriceAmount: Double = 0.0,
    val durationDays: Int = 30,
    val maxDevices: Int = 1,
    val userPlan: String = "",
    val paymentMethod: String = "both",
    val sortOrder: Int = 0,
    val periodLabel: String = "",
    val badge: String? = null,
    val isFeatured: Boolean = false,
    val features: List<String> = emptyList()
) {
    /**
     * A non-blank periodLabel always wins; otherwise durationDays picks the text, so 365 gives the
     * annual label, 45 gives "45 dias", and zero or negative gives "Acesso completo".
     */
    val displayPeriod: String
        get() = when {
            periodLabel.isNotBlank() -> periodLabel
            durationDays == 30 -> "30 dias"
            durationDays == 90 -> "Trimestral (90 dias)"
            durationDays == 180 -> "Semestral (180 dias)"
            durationDays in 360..366 -> "Anual (12 meses)"
            durationDays > 0 -> "$durationDays dias"
            else -> "Acesso completo"
        }

    /**
     * Zero or negative maxDevices still reads as one screen; 3 gives "3 Telas • 3 Aparelhos".
     */
    val devicesLabel: String
        get() = if (maxDevices <= 1) "1 Tela • 1 Aparelho" else "${maxDevices} Telas • ${maxDevices} Aparelhos"
}
