/*
 * Queries a payment order's status and wraps every outcome in a Result, so blank IDs, HTTP
 * failures and unreadable bodies all become failures with a user-facing message.
 */
package com.example.data.panel

import kotlin.text.trim

internal suspend fun UpMusicPanelSource.fetchPaymentOrderStatus(
    orderId: String,
    bearerToken: String?,
): Result<PanelPaymentOrder> =
    runCatching {
        val oid = orderId.trim()
        require(oid.isNotEmpty()) { "ID do pedido inválido." }
        val auth = bearerToken?.trim()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
        val response = api.getPaymentOrderStatus(oid, auth)
        // On failure the error body is read instead, so a server message parsed from it can be
        // shown.
        val raw =
            (if (response.isSuccessful) response.body() else response.errorBody())?.use { it.string() }
                .orEmpty()
        val order = PanelJsonParser.parsePaymentOrderResponse(raw, oid)
        if (!response.isSuccessful) {
            error(
                order?.message?.takeIf { it.isNotBlank() }
                    ?: "Não foi possível consultar o pedido (HTTP ${response.code()}).",
            )
        }
        order ?: error("Não foi possível ler o status do pagamento.")
    }
