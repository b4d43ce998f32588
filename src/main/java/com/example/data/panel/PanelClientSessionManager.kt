/*
 * Activates a panel client from an 8-digit code and keeps one shared auth state in _authState,
 * which every path updates before returning. activateWithCode sends the code plus device identity
 * to the login endpoint, or to the activation endpoint when login answers 404 or 405. It parses
 * the reply and moves the state to Active, Restricted or Unauthenticated, saving the token, cached
 * profile or restriction to match. applyApprovedPaymentClient rewrites the cached profile as an
 * active subscription and clears any restriction. It then either reactivates through
 * activateWithCode or forces a status check. Both methods stamp lastStatusCheckAt when they end in
 * an active session.
 */
package com.example.data.panel

import org.json.JSONObject

class PanelClientSessionManager {

    /**
     * Returns success plus a message that is null only on success; the loading state set below is
     * always replaced before any return.
     */
    suspend fun activateWithCode(rawCode: String): Pair<Boolean, String?> {
        // Non-digits are dropped first, so "1234-5678" becomes "12345678" and passes; the stripped
        // code is what the state and request carry.
        val activationCode = rawCode.filter { it.isDigit() }
        // Fields of a prior Unauthenticated state are kept through copy; if the state was Active
        // or Restricted, a fresh Unauthenticated is used instead.
        val current = _authState.value as? ClientAuthState.Unauthenticated

        if (activationCode.length != 8) {
            _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(
                message = "Digite o código de ativação com exatamente 8 números.",
                isLoading = false,
                activationCode = activationCode,
            )
            return false to "Digite o código de ativação com exatamente 8 números."
        }

        _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(
            message = null,
            isLoading = true,
            activationCode = activationCode,
        )

        val identity = deviceIdentityProvider.resolve()
        val requestJson = JSONObject().apply {
            put("activationCode", activationCode)
            putDeviceIdentity(identity)
        }

        // An exception from either call yields null, which skips parsing and ends in the
        // connection-error state below.
        val response = try {
            val loginResponse = apiProvider().loginClient(requestJson.toJsonRequestBody())
            // Use the activation endpoint when the login endpoint is not available
            if (loginResponse.code() == 404 || loginResponse.code() == 405) {
                apiProvider().activateClient(requestJson.toJsonRequestBody())
            } else {
                loginResponse
            }
        } catch (e: Exception) {
            null
        }

        if (response != null) {
            try {
                val raw = response.readResponseBody()
                val parsed = PanelClientParser.parseClientResponse(
                    httpCode = response.code(),
                    raw = raw,
                )
                // Success needs both allowed and a non-blank token; allowed without a token falls
                // through to the code checks.
                if (parsed.allowed && !parsed.token.isNullOrBlank()) {
                    var activeClient = parsed.client ?: PanelClientProfile(
                        activationCode = activationCode,
                    )
                    // A server profile with a blank activationCode gets the entered code, so a
                    // later reactivation can read it from the profile.
                    if (activeClient.activationCode.isBlank()) {
                        activeClient = activeClient.copy(activationCode = activationCode)
                    }
                    saveSession(parsed.token, activeClient)
                    lastStatusCheckAt.set(System.currentTimeMillis())
                    _authState.value = ClientAuthState.Active(activeClient, false, false)
                    return true to null
                }
                // On expiry the token is cleared but the profile and restriction are saved, and
                // the user ends Unauthenticated with the expiry message rather than Restricted.
                if (parsed.code == ClientAccessCode.SUBSCRIPTION_EXPIRED) {
                    val expiredClient = parsed.client ?: loadCachedProfile()
                    expiredClient?.let { saveCachedProfile(it) }
                    onSessionInvalidatedOrBlocked?.invoke()
                    val message = PanelClientParser.defaultMessageForCode(parsed.code, parsed.message)
                    saveRestriction(parsed.code, message)
                    clearTokenOnly()
                    _authState.value = buildExpiredUnauthenticatedState(
                        client = expiredClient,
                        expiredMessage = message,
                        activationCode = activationCode,
                    )
                    return false to message
                }
                if (parsed.code.isAccountRestricted()) {
                    parsed.client?.let { saveCachedProfile(it) }
                    // Unlike expiry, a restricted account keeps any non-blank token the server
                    // sent.
                    parsed.token?.takeIf { it.isNotBlank() }?.let { blockedToken -> saveTokenOnly(blockedToken) }
                    onSessionInvalidatedOrBlocked?.invoke()
                    val message = PanelClientParser.defaultMessageForCode(parsed.code, parsed.message)
                    saveRestriction(parsed.code, message)
                    _authState.value = ClientAuthState.Restricted(
                        restrictionType = parsed.code,
                        message = message,
                        client = parsed.client,
                    )
                    return false to message
                }
                // Any other refusal leaves the state Unauthenticated with the parser's default
                // message for the code.
                val message = PanelClientParser.defaultMessageForCode(parsed.code, parsed.message)
                _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(
                    message = message,
                    isLoading = false,
                    activationCode = activationCode,
                )
                return false to message
            } catch (e: Exception) {
                // Falls through to the connection error state below
            }
        }

        // Reached both on a network failure and on an exception while reading or parsing the
        // response.
        val fallbackMessage = "Não foi possível conectar ao servidor. Verifique sua internet."
        _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(
            message = fallbackMessage,
            isLoading = false,
            activationCode = activationCode,
        )
        return false to fallbackMessage
    }

    /**
     * Returns true when the Active state is set here, otherwise the result of reactivation, or
     * false when no usable code exists.
     */
    suspend fun applyApprovedPaymentClient(
        fallbackActivationCode: String?,
        incomingClient: PanelClientProfile?,
    ): Boolean {
        // The fallback counts only if exactly 8 digits remain after filtering; otherwise it is
        // null.
        val sanitizedFallback = fallbackActivationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }
        val cached = loadCachedProfile()
        // Without an incoming client the cached profile merges with itself; with neither, a
        // synthetic active profile built from the fallback code is used.
        val merged = mergeProfile(
            base = cached,
            incoming = incomingClient ?: cached ?: PanelClientProfile(
                activationCode = sanitizedFallback.orEmpty(),
                status = "Ativo",
                activeSubscription = true,
                subscriptionStatus = "ativo",
            ),
        )
        val finalCode = merged.activationCode.ifBlank { sanitizedFallback.orEmpty() }
        // A status containing "vencid" or "expir" in any case becomes "Ativo", so a stale expiry
        // label does not survive payment.
        val finalStatus = merged.status.ifBlank { "Ativo" }.let { status ->
            if (status.lowercase().contains("vencid") || status.lowercase().contains("expir")) "Ativo" else status
        }
        val repaired = merged.copy(
            activationCode = finalCode,
            status = finalStatus,
            activeSubscription = true,
            subscriptionStatus = "ativo",
        )
        saveCachedProfile(repaired)
        clearRestriction()
        lastStatusCheckAt.set(System.currentTimeMillis())
        val sessionToken = tokenRef.get()
        // With no token and no Active or Restricted state, the session is rebuilt by activating
        // with the repaired code; a code that is not 8 digits returns false, though the profile is
        // already saved.
        if (sessionToken.isNullOrBlank() && _authState.value !is ClientAuthState.Active && _authState.value !is ClientAuthState.Restricted) {
            val activationCode = repaired.activationCode.filter { it.isDigit() }.takeIf { it.length == 8 }
            return activationCode?.let { activateWithCode(it).first } ?: false
        }
        _authState.value = ClientAuthState.Active(repaired, false, false)
        // A forced status check runs only with a token; runCatching swallows its failures, so the
        // method still returns true.
        if (!sessionToken.isNullOrBlank()) {
            runCatching { checkSessionStatus(force = true) }
        }
        return true
    }
}
