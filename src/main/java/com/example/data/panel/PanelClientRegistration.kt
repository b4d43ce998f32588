/*
 * Validates and normalizes a client's sign-up fields, posts them with the device identity to the
 * registration endpoint, and turns the reply into a new auth state on the shared session manager.
 * A single invocation reads the current Unauthenticated state first, so that every failure path
 * can write back a message with loading cleared and keep any pending email verification. A reply
 * with an allowed token saves a session directly. A 2xx reply that carries only an activation code
 * hands off to the manager's activation call and then patches the resulting Active profile.
 */
package com.example.data.panel

import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Cadastro/solicitação de acesso do cliente, incluindo fluxo de código
 * de verificação por e‑mail.
 */
internal class PanelClientRegistration(
    private val rawName: String,
    private val rawEmail: String,
    private val rawPhone: String,
    private val rawPartnerCode: String,
    private val rawVerificationCode: String,
    private val sessionManager: PanelClientSessionManager,
) {
    /**
     * Returns (true, null) on direct token success, the activation call's own pair when an
     * activation code is used, and (false, message) otherwise; every exit also writes _authState.
     */
    suspend operator fun invoke(): Pair<Boolean, String?> {
        val normalizedName = rawName.trim()
        val normalizedEmail = rawEmail.trim()
        // Phone and verification code keep only digits, so "(11) 9876-5432" becomes "1198765432";
        // name, email and partner code are only trimmed.
        val normalizedPhone = rawPhone.filter { it.isDigit() }
        val normalizedPartnerCode = rawPartnerCode.trim()
        val normalizedVerificationCode = rawVerificationCode.filter { it.isDigit() }
        // Null when the state is not Unauthenticated, in which case failure paths start from a
        // fresh Unauthenticated instead.
        val currentState = sessionManager._authState.value as? ClientAuthState.Unauthenticated
        val pendingEmail = currentState?.pendingEmailVerificationFor
        // Checks stop at the first failure, in the order name, email, code. The code rule applies
        // only when a verification is pending or something was typed: "12-34" gives "1234" and
        // passes, while "123" fails.
        when {
            normalizedName.length < 2 -> {
                val message = "Informe seu nome completo."
                sessionManager._authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                    .copy(message = message, isLoading = false)
                return false to message
            }
            !PanelClientParser.isValidEmail(normalizedEmail) -> {
                val message = "Informe um e-mail válido."
                sessionManager._authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                    .copy(message = message, isLoading = false)
                return false to message
            }
            (pendingEmail != null || rawVerificationCode.isNotBlank()) &&
                normalizedVerificationCode.length !in 4..8 -> {
                val message = "Informe o código de verificação enviado para o seu e-mail."
                sessionManager._authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                    .copy(message = message, isLoading = false)
                return false to message
            }
        }

        // Loading is set and any old message cleared before the network call.
        sessionManager._authState.value = (currentState ?: ClientAuthState.Unauthenticated())
            .copy(message = null, isLoading = true)

        val identity = sessionManager.deviceIdentityProvider.resolve()
        val payload = JSONObject().apply {
            put("name", normalizedName)
            put("email", normalizedEmail)
            // The code is sent only when digits remain; phone and partner code are omitted when
            // blank.
            if (normalizedVerificationCode.isNotEmpty()) {
                put("verificationCode", normalizedVerificationCode)
            }
            if (normalizedPhone.isNotBlank()) put("phone", normalizedPhone)
            if (normalizedPartnerCode.isNotBlank()) put("partnerCode", normalizedPartnerCode)
        }
        sessionManager.putDeviceIdentity(payload, identity)

        // Any exception here, including building the request body, is reported as no connection,
        // and the pending email is kept so a retry still asks for the code.
        val response = try {
            sessionManager.apiProvider().registerClient(sessionManager.toJsonRequestBody(payload))
        } catch (e: Exception) {
            val message = "Sem conexão com o servidor para realizar o cadastro."
            sessionManager._authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                .copy(
                    message = message,
                    isLoading = false,
                    pendingEmailVerificationFor = pendingEmail,
                )
            return false to message
        }

        return try {
            val json = sessionManager.readResponseBody(response)
            val parsed = PanelClientParser.parseClientResponse(response.code(), json, isRegistration = true)
            // Server profile is preferred, blank fields are filled from the form, and isRegistered
            // is forced true.
            if (parsed.allowed && !parsed.token.isNullOrBlank()) {
                val provisionalClient = parsed.client ?: PanelClientProfile(
                    name = normalizedName,
                    email = normalizedEmail,
                    phone = normalizedPhone,
                    partnerCode = normalizedPartnerCode.takeIf { it.isNotBlank() },
                )
                val mergedClient = provisionalClient.copy(
                    name = provisionalClient.name.ifBlank { normalizedName },
                    email = provisionalClient.email.ifBlank { normalizedEmail },
                    phone = provisionalClient.phone.ifBlank { normalizedPhone },
                    isRegistered = true,
                    partnerCode = provisionalClient.partnerCode
                        ?: normalizedPartnerCode.takeIf { it.isNotBlank() },
                )
                sessionManager.saveSession(parsed.token, mergedClient)
                // Marks this moment as the last successful status check.
                sessionManager.lastStatusCheckAt.set(System.currentTimeMillis())
                // hasPendingActivationCode is true only when the merged profile has a non-blank
                // activation code.
                sessionManager._authState.value = ClientAuthState.Active(
                    client = mergedClient,
                    hasPendingActivationCode = mergedClient.activationCode.isNotBlank(),
                )
                true to null
            } else {
                val activationCode = parsed.client?.activationCode
                // Only a 2xx reply without a usable token but with a non-blank activation code
                // goes through activateWithCode, whose pair is returned unchanged.
                if (parsed.httpStatus in 200..299 && !activationCode.isNullOrBlank()) {
                    val (activated, message) = sessionManager.activateWithCode(activationCode)
                    if (activated) {
                        // The profile is patched only if activation left the state Active;
                        // otherwise the state activation set is kept.
                        val activeState = sessionManager._authState.value as? ClientAuthState.Active
                        val currentClient = activeState?.client
                        if (activeState != null && currentClient != null) {
                            val providedClient = parsed.client
                            // Active client fields win, form values fill blanks, and partner code
                            // falls back from active client to server reply to form.
                            val mergedClient = sessionManager.mergeProfile(providedClient, currentClient)
                                .copy(
                                    name = currentClient.name.ifBlank { normalizedName },
                                    email = currentClient.email.ifBlank { normalizedEmail },
                                    phone = currentClient.phone.ifBlank { normalizedPhone },
                                    isRegistered = true,
                                    partnerCode = currentClient.partnerCode
                                        ?: providedClient?.partnerCode
                                        ?: normalizedPartnerCode.takeIf { it.isNotBlank() },
                                )
                            sessionManager.saveCachedProfile(mergedClient)
                            // update re-checks for Active inside its loop, so a state that changed
                            // to non-Active in between is left alone; hasPendingActivationCode is
                            // forced true here.
                            sessionManager._authState.update { state ->
                                if (state is ClientAuthState.Active) {
                                    state.copy(client = mergedClient, hasPendingActivationCode = true)
                                } else {
                                    state
                                }
                            }
                        }
                    }
                    activated to message
                } else {
                    // Message priority is the server text, then the default text for a known code,
                    // then a generic text with the status, such as "(HTTP 500)".
                    val message = if (!parsed.message.isNullOrBlank()) {
                        parsed.message
                    } else if (parsed.code != ClientAccessCode.UNKNOWN) {
                        PanelClientParser.defaultMessageForCode(parsed.code, null)
                    } else {
                        "Não foi possível concluir o cadastro (HTTP ${parsed.httpStatus})."
                    }
                    sessionManager._authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                        .copy(
                            message = message,
                            isLoading = false,
                            pendingEmailVerificationFor = pendingEmail.takeIf { parsed.code != ClientAccessCode.EMAIL_ALREADY_REGISTERED },
                        )
                    false to message
                }
            }
        } catch (e: Exception) {
            // Failures while reading or parsing the reply, saving the session or activating are
            // also reported as no connection, with the pending email kept.
            val message = "Sem conexão com o servidor para realizar o cadastro."
            sessionManager._authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                .copy(
                    message = message,
                    isLoading = false,
                    pendingEmailVerificationFor = pendingEmail,
                )
            false to message
        }
    }
}
