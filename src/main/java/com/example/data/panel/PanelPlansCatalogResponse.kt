/*
 * Holds a plans catalog and derives two things from it: which routing scenario applies, and a
 * prefilled renewal chat link built from the reseller phone and an activation code.
 */
package com.example.data.panel

import java.net.URLEncoder

data class PanelPlansCatalogResponse(
    val enabled: Boolean = true,
    val ownerType: String = "",
    val paymentMode: String = "mercadopago",
    val requiresPartnerCode: Boolean = false,
    val franchiseName: String? = null,
    val resellerName: String? = null,
    val resellerPhone: String? = null,
    val defaultPaymentMethod: String = "pix",
    val currency: String = "BRL",
    val message: String? = null,
    val bindPartnerEndpoint: String? = null,
    val checkoutEndpoint: String? = null,
    val plans: List<PanelPlanItem> = emptyList()
) {
    fun getScenario(): PlansRoutingScenario {
        return when {
            // The partner requirement is checked first. A catalog that both needs a partner and is
            // whatsapp_only still routes to REQUIRES_PARTNER.
            requiresPartnerCode || ownerType.equals("unclaimed_trial", ignoreCase = true) -> PlansRoutingScenario.REQUIRES_PARTNER
            // A disabled catalog takes the chat route only if a reseller phone is present.
            // Otherwise it falls through to the default route.
            paymentMode.equals("whatsapp_only", ignoreCase = true) || (!enabled && !resellerPhone.isNullOrBlank()) -> PlansRoutingScenario.WHATSAPP_ONLY
            else -> PlansRoutingScenario.MERCADO_PAGO_PIX
        }
    }

    fun buildWhatsAppRenewUrl(activationCode: String): String? {
        val phone = resellerPhone?.filter { it.isDigit() }.orEmpty()
        if (phone.isBlank()) return null
        
        // Limpar formatações de hífen e espaços do código para obter o código puro de 8 dígitos
        val cleanCode = activationCode.filter { it.isDigit() }
        // Eight digits are split 4-4, so "12 34-5678" becomes 1234-5678. Any other digit count is
        // sent unsplit.
        val formattedCode = if (cleanCode.length == 8) {
            "${cleanCode.substring(0, 4)}-${cleanCode.substring(4, 8)}"
        } else {
            cleanCode.ifBlank { "0000-0000" }
        }
        
        val message = "Olá! Quero ativar/renovar meu código $formattedCode no App."
        // Form encoding writes spaces as + and escapes !, so both are rewritten to suit a URL
        // query.
        val encodedText = URLEncoder.encode(message, "UTF-8")
            .replace("+", "%20")
            .replace("%21", "!")
            
        return "https://wa.me/$phone?text=$encodedText"
    }
}
