/*
 * Lists two payment choices, each pairing a value sent over the wire with display text.
 */
package com.example.data.panel

enum class PlanPaymentMethod(
    val wireValue: String,
    val label: String,
    val subtitle: String,
) {
    PIX(
        wireValue = "pix",
        label = "PIX Instantâneo",
        subtitle = "QR Code e Copia e Cola • Libera na hora",
    ),
    /**
     * Its wire value is checkout, unlike its constant name.
     */
    MERCADO_PAGO_LINK(
        wireValue = "checkout",
        label = "Cartão / Mercado Pago",
        subtitle = "Pague com cartão ou saldo no Mercado Pago",
    ),
}
