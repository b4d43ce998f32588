/*
 * Names three routing scenarios for plans, with no attached data.
 */
package com.example.data.panel

enum class PlansRoutingScenario {
    MERCADO_PAGO_PIX,

    WHATSAPP_ONLY,

    REQUIRES_PARTNER,
}
