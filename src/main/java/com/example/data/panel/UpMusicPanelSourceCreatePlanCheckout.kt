/*
 * Builds a JSON checkout request for a plan and payment method and posts it, retrying once on the
 * alias route when the primary route answers 404 or 405. Either the success body or the error body
 * is then parsed into an order. Any thrown error, including network failures, ends up as a failed
 * Result through runCatching.
 */
package com.example.data.panel

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun UpMusicPanelSource.createPlanCheckoutResult(
    activationCode: String,
    bearerToken: String?,
    planId: String,
    paymentMethod: PlanPaymentMethod
): Result<PanelPaymentOrder> = runCatching {
    val cleanCode = activationCode.filter { it.isDigit() }
    val requestJson = JSONObject().apply {
        put("planId", planId.trim())
        put("paymentMethod", paymentMethod.wireValue)
        // Only digits are kept, and the code is sent only when exactly eight remain, so
        // "1234-5678" is sent as "12345678" while a seven-digit input is sent as an empty string.
        put("activationCode", if (cleanCode.length == 8) cleanCode else "")
    }.toString()
    val body = requestJson.toRequestBody("application/json; charset=utf-8".toMediaType())
    // A null or blank token gives no Authorization value at all rather than a bare "Bearer ".
    val auth = bearerToken?.trim()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

    // Older backends expose the checkout only under the payment alias route
    var response = api.createPlanCheckout(auth, body)
    if (response.code() == 404 || response.code() == 405) {
        response = api.createPaymentCheckoutAlias(auth, body)
    }

    // The error body is read as well, so the server's own message can be shown. The use call
    // closes whichever body was read.
    val text = (if (response.isSuccessful) response.body() else response.errorBody())
        ?.use { it.string() }
        .orEmpty()
    val order = PanelJsonParser.parsePaymentOrderResponse(text, fallbackPlanId = planId)
    // On a failed status, the parsed server message is preferred and the HTTP code is shown only
    // as a generic fallback.
    if (!response.isSuccessful) {
        throw IllegalStateException(
            order?.message?.takeIf { it.isNotBlank() }
                ?: "Não foi possível gerar a cobrança no Mercado Pago (HTTP ${response.code()})."
        )
    }
    // A successful status whose body cannot be parsed still fails.
    order ?: throw IllegalStateException("Resposta inválida do servidor ao gerar o checkout.")
}
