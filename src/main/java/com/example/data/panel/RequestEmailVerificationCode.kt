/*
 * Checks a name and email locally, marks the auth state as submitting, and then posts both with
 * the device identity to the send-code endpoint. If that endpoint answers 404 or 405, it retries
 * once on an alias endpoint. On success, the auth state is replaced with a fresh Unauthenticated
 * state that holds the info message, email and timers. Every failure keeps the earlier state and
 * only sets error and clears isSubmitting. The function returns true with null on success, or
 * false with the user-facing message.
 */
package com.example.data.panel

import org.json.JSONObject

suspend fun PanelClientSessionManager.requestEmailVerificationCode(name: String, email: String): Pair<Boolean, String?> {
    val trimmedName = name.trim()
    val trimmedEmail = email.trim()
    // State as it was before this request; every later update derives from it
    val current = _authState.value as? ClientAuthState.Unauthenticated
    
    // A name shorter than two characters after trimming, such as "A", is rejected before any
    // network call.
    if (trimmedName.length < 2) {
        val message = "Informe seu nome completo."
        _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(error = message, isSubmitting = false)
        return false to message
    }
    
    if (!PanelClientParser.isValidEmail(trimmedEmail)) {
        val message = "Informe um e-mail válido."
        _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(error = message, isSubmitting = false)
        return false to message
    }
    
    // Every exit path below sets isSubmitting back to false.
    _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(error = null, isSubmitting = true)
    
    val identity = deviceIdentityProvider.resolve()
    val body = JSONObject().apply {
        put("name", trimmedName)
        put("email", trimmedEmail)
        putDeviceIdentity(this, identity)
    }
    
    return try {
        val api = apiProvider()
        var response = api.sendRegistrationEmailCode(body.toJsonRequestBody())
        // Fall back to the alias endpoint when the primary one is missing or rejects the method
        if (response.code() == 404 || response.code() == 405) {
            response = api.sendRegistrationEmailCodeAlias(body.toJsonRequestBody())
        }
        
        val raw = readResponseBody(response)
        val outcome = PanelClientParser.parseSendEmailCodeResponse(response.code(), raw)
        if (outcome.sent) {
            val sentMessage = outcome.message?.takeIf { it.isNotBlank() } ?: "Enviamos um código de 6 dígitos para $trimmedEmail."
            // The state is built new rather than copied, so any earlier error is dropped and the
            // cooldown and expiry come from the outcome.
            _authState.value = ClientAuthState.Unauthenticated(
                info = sentMessage,
                isSubmitting = false,
                email = trimmedEmail,
                emailCodeCooldownSec = outcome.cooldownSec,
                emailCodeExpiresInSec = outcome.expiresInSec
            )
            true to null
        } else {
            // The message comes from non-blank server text first, then default text for a known
            // code, and otherwise generic text with the status, e.g. HTTP 500.
            val message = outcome.message?.takeIf { it.isNotBlank() }
                ?: if (outcome.code != ClientAccessCode.UNKNOWN) PanelClientParser.defaultMessageForCode(outcome.code, null)
                else "Não foi possível enviar o código de verificação (HTTP ${outcome.httpStatus})."
            _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(error = message, isSubmitting = false)
            false to message
        }
    } catch (e: Exception) {
        val message = "Sem conexão com o servidor para enviar o código de e-mail."
        _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(error = message, isSubmitting = false)
        false to message
    }
}
