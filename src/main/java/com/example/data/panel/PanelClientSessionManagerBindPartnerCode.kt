/*
 * Binds a partner code to the client's 8-digit activation code through the panel API, then writes
 * the server's answer into the cached profile and the auth state. Any thrown error, validation
 * included, is caught by runCatching and returned as a failed Result.
 */
package com.example.data.panel

import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun PanelClientSessionManager.bindPartnerCodeRequest(
    partnerCode: String,
    activationCodeOverride: String?
): Result<PanelBindPartnerResult> = runCatching {
    val normalizedPartner = partnerCode.trim()
    require(normalizedPartner.isNotEmpty()) { "Informe o código da franquia/revendedor (ou digite OFICIAL)." }

    // An override counts only if exactly 8 digits remain after stripping other characters, e.g.
    // "1234-5678" gives "12345678"; otherwise the stored code is used, and the call fails if there
    // is none.
    val activationCode = activationCodeOverride
        ?.filter(Char::isDigit)
        ?.takeIf { it.length == 8 }
        ?: currentActivationCode()
        ?: error("Informe seu código de 8 dígitos para vincular a franquia.")

    val body = JSONObject().apply {
        put("activationCode", activationCode)
        put("partnerCode", normalizedPartner)
    }
    // The Authorization header is sent only when a non-blank token is stored; otherwise null is
    // passed.
    val response = apiProvider().bindPartner(
        tokenRef.get()?.takeIf { it.isNotBlank() }?.let { "Bearer $it" },
        body.toJsonRequestBody()
    )
    val rawBody = response.readResponseBody()
    val parsed = PanelClientParser.parseBindPartnerResponse(rawBody)
    // A successful HTTP status still fails when the parsed body reports no success.
    if (!response.isSuccessful || !parsed.success) {
        error(parsed.message.ifBlank { null } ?: "Não foi possível vincular o código da franquia (HTTP ${response.code()}).")
    }

    val current = loadCachedProfile()
    val nextProfile = if (parsed.client != null) {
        val merged = current.mergeProfile(parsed.client)
        merged.copy(
            activationCode = merged.activationCode.ifBlank { activationCode },
            partnerCode = merged.partnerCode ?: normalizedPartner,
            ownerType = parsed.ownerType ?: merged.ownerType
        )
    } else {
        (current ?: PanelClientProfile(activationCode = activationCode)).copy(
            partnerCode = normalizedPartner,
            ownerType = parsed.ownerType ?: current?.ownerType
        )
    }

    saveCachedProfile(nextProfile)
    // Only Active and Restricted states hold a profile to refresh; other states stay unchanged.
    _authState.update { state ->
        when (state) {
            is ClientAuthState.Active -> state.copy(profile = nextProfile)
            is ClientAuthState.Restricted -> state.copy(profile = nextProfile)
            else -> state
        }
    }
    parsed.copy(profile = nextProfile)
}
