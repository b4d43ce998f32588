/*
 * Manages the client's session with the panel server. It keeps three things in one private
 * SharedPreferences file: a bearer token (AES-GCM encrypted with an AndroidKeyStore key when that
 * works, otherwise stored as plain text under a fallback key), a cached client profile as JSON,
 * and a saved restriction code with its message. Status checks, heartbeats and payment approval
 * pass the server reply through PanelClientParser.parseClientResponse and then
 * applyStatusOutcome, which picks Active, Restricted, expired-Unauthenticated or plain
 * Unauthenticated and publishes it on authState; activation and registration read the parsed
 * reply themselves. When the server can't be reached, the cached profile and saved restriction
 * decide access instead.
 * Network work runs on Dispatchers.IO, and the token and timestamps sit in atomics so checks and
 * heartbeats can overlap.
 */
package com.example.data.panel

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

/**
 * apiProvider is called on every request rather than captured once, so each call uses whatever API
 * instance the provider returns at that moment.
 */
class PanelClientSessionManager(
    context: Context,
    private val apiProvider: () -> UpMusicPanelApi,
) {
    /**
     * The application context is kept instead of the given one, so holding this manager does not
     * keep an Activity alive.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Identity is resolved again on every request through resolve(), and the provider shares this
     * class's preferences file.
     */
    private val deviceIdentityProvider = DeviceIdentityProvider(appContext, prefs)

    /**
     * Volatile so a listener set on one thread is seen by the IO threads that invoke it. It is
     * called on logout, switch to code entry, a revoked session, and an expired or restricted
     * outcome, whether online or offline.
     */
    @Volatile
    private var onSessionInvalidatedOrBlocked: (() -> Unit)? = null

    fun setAccessRevokedListener(listener: () -> Unit) {
        onSessionInvalidatedOrBlocked = listener
    }

    /**
     * Property initializers run top to bottom, so prefs must already exist for loadStoredToken.
     * tokenRef must also be set before the _authState initializer below reads it.
     */
    private val tokenRef = AtomicReference<String?>(loadStoredToken())
    /**
     * Time of the last parsed server status reply. At 0 the next non-forced check always goes to
     * the server, and clearTokenOnly resets it to 0.
     */
    private val lastStatusCheckAt = AtomicLong(0L)
    /**
     * Heartbeat throttle state used only by sendHeartbeat. Both timestamp and track id are updated
     * before the request is sent.
     */
    private val lastPlayHeartbeatAt = AtomicLong(0L)
    private val lastHeartbeatTrackId = AtomicReference<String?>(null)

    /**
     * With a saved token the app starts in Checking until checkSessionStatus runs. Without one, a
     * saved expired restriction gives the expired code-entry screen prefilled from the cached
     * profile. Any other saved restriction is ignored here and only shows once checkSessionStatus
     * runs.
     */
    private val _authState = MutableStateFlow<ClientAuthState>(
        if (!tokenRef.get().isNullOrBlank()) {
            ClientAuthState.Checking
        } else {
            val savedRestriction = loadSavedRestriction()
            if (savedRestriction?.first == ClientAccessCode.SUBSCRIPTION_EXPIRED) {
                buildExpiredUnauthenticatedState(loadCachedProfile(), savedRestriction.second)
            } else {
                ClientAuthState.Unauthenticated()
            }
        },
    )
    val authState: StateFlow<ClientAuthState> = _authState.asStateFlow()

    /**
     * This may be the 8-digit activation code itself, because applyApprovedPaymentClient stores
     * that code as the token.
     */
    fun currentBearerToken(): String? = tokenRef.get()

    fun resolveDeviceId(): String = deviceIdentityProvider.resolve().deviceId

    fun resolveDeviceModel(): String = deviceIdentityProvider.resolve().deviceModel

    fun hasSavedToken(): Boolean = !tokenRef.get().isNullOrBlank()

    /**
     * Only Active counts, including Active built from cache while offline. Checking, Restricted
     * and every Unauthenticated variant return false.
     */
    fun isAccessAllowed(): Boolean = _authState.value is ClientAuthState.Active

    /** Código de ativação de 8 dígitos do cliente salvo no app, se houver. */
    fun currentActivationCode(): String? {
        // The current state is tried first, then the cached profile. Example: "1234-5678" filters
        // to "12345678" and is accepted, while "1234567" fails the length check and falls through
        // to the cache.
        val fromState = when (val state = _authState.value) {
            is ClientAuthState.Active -> state.client.activationCode
            is ClientAuthState.Restricted -> state.client?.activationCode
            is ClientAuthState.Unauthenticated -> state.prefillCode
            ClientAuthState.Checking -> null
        }?.filter { it.isDigit() }?.takeIf { it.length == 8 }
        if (fromState != null) return fromState

        return loadCachedProfile()?.activationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }
    }

    /**
     * Revalida o token no painel.
     * Retorna true se o acesso estiver liberado.
     */
    suspend fun checkSessionStatus(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // The token is read once, so a concurrent clear during this run does not change the token
        // sent below.
        val token = tokenRef.get()
        // Without a token no request is made. The saved restriction alone picks the state, and the
        // result is always false.
        if (token.isNullOrBlank()) {
            val restriction = loadSavedRestriction()
            val cached = loadCachedProfile()
            _authState.value = when {
                restriction?.first == ClientAccessCode.SUBSCRIPTION_EXPIRED ->
                    buildExpiredUnauthenticatedState(cached, restriction.second)
                restriction != null ->
                    ClientAuthState.Restricted(restriction.first, restriction.second, cached, false)
                else -> ClientAuthState.Unauthenticated()
            }
            return@withContext false
        }

        val now = System.currentTimeMillis()
        // Throttle: an Active state checked less than 2 minutes ago returns true without a
        // request. Example: last check at 1_000_000 ms and now 1_090_000 gives 90_000 < 120_000,
        // so the check is skipped. Forced calls and non-Active states always go to the server.
        if (!force &&
            _authState.value is ClientAuthState.Active &&
            now - lastStatusCheckAt.get() < MIN_RESUME_RECHECK_MS
        ) {
            return@withContext true
        }

        // Active and Restricted keep their screen and only set refreshing. Checking and
        // Unauthenticated become Checking.
        _authState.update { current ->
            when (current) {
                is ClientAuthState.Active -> current.copy(isRefreshing = true)
                is ClientAuthState.Restricted -> current.copy(isChecking = true)
                else -> ClientAuthState.Checking
            }
        }

        try {
            val identity = deviceIdentityProvider.resolve()
            var response = apiProvider().getClientStatus(
                "Bearer $token",
                deviceId = identity.deviceId,
                deviceMac = identity.deviceMac,
                deviceFingerprint = identity.deviceFingerprint,
            )

            // Servidores sem a rota principal respondem 404/405: tenta a rota alternativa.
            if (response.code() == 404 || response.code() == 405) {
                response = apiProvider().getClientStatusAlias(
                    "Bearer $token",
                    deviceId = identity.deviceId,
                    deviceMac = identity.deviceMac,
                    deviceFingerprint = identity.deviceFingerprint,
                )
            }

            // For non-2xx replies readResponseBody returns the error body, so the parser sees the
            // server's error JSON together with the status code.
            val body = readResponseBody(response)
            val outcome = PanelClientParser.parseClientResponse(response.code(), body)
            // The timestamp is set only after a reply was read and parsed. A thrown request leaves
            // it unchanged, so the next call retries.
            lastStatusCheckAt.set(System.currentTimeMillis())
            // The boolean from applyStatusOutcome becomes the result of this call.
            applyStatusOutcome(outcome)
        } catch (_: Exception) {
            val cached = loadCachedProfile()
            val restriction = loadSavedRestriction()
            when {
                // A saved restriction wins over the cached profile. The token is not cleared on
                // this path, and the result is false.
                restriction != null -> {
                    onSessionInvalidatedOrBlocked?.invoke()
                    if (restriction.first == ClientAccessCode.SUBSCRIPTION_EXPIRED) {
                        _authState.value = buildExpiredUnauthenticatedState(cached, restriction.second)
                    } else {
                        _authState.value = ClientAuthState.Restricted(
                            code = restriction.first,
                            message = restriction.second,
                            client = cached,
                            isChecking = false,
                        )
                    }
                    false
                }

                cached != null -> {
                    // Sem servidor: decide pelo status salvo no perfil em cache.
                    val status = cached.status.lowercase(Locale.ROOT)
                    // Example: status "active" with an expiresAt that is not past locally gives
                    // Active with isOfflineCached true and returns true.
                    if (!status.contains("block") &&
                        !status.contains("suspend") &&
                        !PanelClientParser.isExpiredLocally(cached.expiresAt)
                    ) {
                        _authState.value = ClientAuthState.Active(
                            client = cached,
                            isRefreshing = false,
                            isOfflineCached = true,
                        )
                        true
                    } else {
                        // "suspend" is tested before "block", so a status containing both maps to
                        // ACCOUNT_SUSPENDED. When neither matches, local expiry was the failing
                        // test, hence SUBSCRIPTION_EXPIRED.
                        val code = when {
                            status.contains("suspend") -> ClientAccessCode.ACCOUNT_SUSPENDED
                            status.contains("block") -> ClientAccessCode.ACCOUNT_BLOCKED
                            else -> ClientAccessCode.SUBSCRIPTION_EXPIRED
                        }
                        onSessionInvalidatedOrBlocked?.invoke()
                        val message = PanelClientParser.defaultMessageForCode(code, null)
                        // Only expiry persists a restriction and clears the token. Suspended or
                        // blocked states keep the token and save nothing, so the next offline
                        // check derives them from the profile again.
                        if (code == ClientAccessCode.SUBSCRIPTION_EXPIRED) {
                            saveRestriction(code, message)
                            clearTokenOnly()
                            _authState.value = buildExpiredUnauthenticatedState(cached, message)
                        } else {
                            _authState.value = ClientAuthState.Restricted(
                                code = code,
                                message = message,
                                client = cached,
                                isChecking = false,
                            )
                        }
                        false
                    }
                }

                else -> {
                    // With neither cache nor restriction, a Restricted screen stays as it is with
                    // refreshing turned off. Every other state becomes Unauthenticated with the
                    // no-connection message.
                    val current = _authState.value
                    if (current is ClientAuthState.Restricted) {
                        _authState.value = current.copy(isChecking = false)
                    } else {
                        _authState.value = ClientAuthState.Unauthenticated(
                            errorMessage = "Sem conex\u00e3o com o servidor para validar seu acesso.",
                        )
                    }
                    false
                }
            }
        }
    }

    /**
     * Sends the code plus device identity to the login endpoint, or to the activation endpoint when
     * login answers 404 or 405, and moves the state to Active, Restricted or Unauthenticated from
     * the reply.
     *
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
                errorMessage = "Digite o código de ativação com exatamente 8 números.",
                isSubmitting = false,
                prefillCode = activationCode,
            )
            return false to "Digite o código de ativação com exatamente 8 números."
        }

        _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(
            errorMessage = null,
            isSubmitting = true,
            prefillCode = activationCode,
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
                val raw = readResponseBody(response)
                val parsed = PanelClientParser.parseClientResponse(
                    httpStatus = response.code(),
                    rawBody = raw,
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
                        cached = expiredClient,
                        expiredMessage = message,
                        fallbackCode = activationCode,
                    )
                    return false to message
                }
                if (parsed.code.isAccountRestricted) {
                    parsed.client?.let { saveCachedProfile(it) }
                    // Unlike expiry, a restricted account keeps any non-blank token the server
                    // sent.
                    parsed.token?.takeIf { it.isNotBlank() }?.let { blockedToken -> saveTokenOnly(blockedToken) }
                    onSessionInvalidatedOrBlocked?.invoke()
                    val message = PanelClientParser.defaultMessageForCode(parsed.code, parsed.message)
                    saveRestriction(parsed.code, message)
                    _authState.value = ClientAuthState.Restricted(
                        code = parsed.code,
                        message = message,
                        client = parsed.client,
                    )
                    return false to message
                }
                // Any other refusal leaves the state Unauthenticated with the parser's default
                // message for the code.
                val message = PanelClientParser.defaultMessageForCode(parsed.code, parsed.message)
                _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(
                    errorMessage = message,
                    isSubmitting = false,
                    prefillCode = activationCode,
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
            errorMessage = fallbackMessage,
            isSubmitting = false,
            prefillCode = activationCode,
        )
        return false to fallbackMessage
    }

    /**
     * Checks a name and email locally, then posts both with the device identity to the send-code
     * endpoint, or to its alias when that answers 404 or 405. On success the state holds the
     * notice, the pending email and the timers; every failure only sets the error.
     */
    suspend fun requestEmailVerificationCode(name: String, email: String): Pair<Boolean, String?> {
        val trimmedName = name.trim()
        val trimmedEmail = email.trim()
        // State as it was before this request; every later update derives from it
        val current = _authState.value as? ClientAuthState.Unauthenticated

        // A name shorter than two characters after trimming, such as "A", is rejected before any
        // network call.
        if (trimmedName.length < 2) {
            val message = "Informe seu nome completo."
            _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(errorMessage = message, isSubmitting = false)
            return false to message
        }

        if (!PanelClientParser.isValidEmail(trimmedEmail)) {
            val message = "Informe um e-mail válido."
            _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(errorMessage = message, isSubmitting = false)
            return false to message
        }

        // Every exit path below sets isSubmitting back to false.
        _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(errorMessage = null, isSubmitting = true)

        val identity = deviceIdentityProvider.resolve()
        val body = JSONObject().apply {
            put("name", trimmedName)
            put("email", trimmedEmail)
            putDeviceIdentity(identity)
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
                    noticeMessage = sentMessage,
                    isSubmitting = false,
                    pendingEmailVerificationFor = trimmedEmail,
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
                _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(errorMessage = message, isSubmitting = false)
                false to message
            }
        } catch (e: Exception) {
            val message = "Sem conexão com o servidor para enviar o código de e-mail."
            _authState.value = (current ?: ClientAuthState.Unauthenticated()).copy(errorMessage = message, isSubmitting = false)
            false to message
        }
    }

    /**
     * Returns to the e-mail step. An expired-plan notice survives and all errors clear.
     */
    fun resetEmailVerificationStep() {
        _authState.update { state ->
            if (state is ClientAuthState.Unauthenticated) {
                state.copy(
                    noticeMessage = if (state.isPlanExpired) state.noticeMessage else null,
                    errorMessage = null,
                )
            } else {
                state
            }
        }
    }

    /**
     * Returns (true, null) on direct token success, the activation call's own pair when an
     * activation code is used, and (false, message) otherwise; every exit also writes _authState.
     * Name, email and code are checked before any request; the plan is always "client-basic".
     */
    suspend fun registerClient(
        name: String,
        email: String = "",
        phone: String = "",
        partnerCode: String = "",
        verificationCode: String = "",
    ): Pair<Boolean, String?> {
        val normalizedName = name.trim()
        val normalizedEmail = email.trim()
        // Phone and verification code keep only digits, so "(11) 9876-5432" becomes "1198765432";
        // name, email and partner code are only trimmed.
        val normalizedPhone = phone.filter { it.isDigit() }
        val normalizedPartnerCode = partnerCode.trim()
        val normalizedVerificationCode = verificationCode.filter { it.isDigit() }
        // Null when the state is not Unauthenticated, in which case failure paths start from a
        // fresh Unauthenticated instead.
        val currentState = _authState.value as? ClientAuthState.Unauthenticated
        val pendingEmail = currentState?.pendingEmailVerificationFor
        // Checks stop at the first failure, in the order name, email, code. The code rule applies
        // only when a verification is pending or something was typed: "12-34" gives "1234" and
        // passes, while "123" fails.
        when {
            normalizedName.length < 2 -> {
                val message = "Informe seu nome completo."
                _authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                    .copy(errorMessage = message, isSubmitting = false)
                return false to message
            }
            !PanelClientParser.isValidEmail(normalizedEmail) -> {
                val message = "Informe um e-mail válido."
                _authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                    .copy(errorMessage = message, isSubmitting = false)
                return false to message
            }
            (pendingEmail != null || verificationCode.isNotBlank()) &&
                normalizedVerificationCode.length !in 4..8 -> {
                val message = "Informe o código de verificação enviado para o seu e-mail."
                _authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                    .copy(errorMessage = message, isSubmitting = false)
                return false to message
            }
        }

        // Loading is set and any old message cleared before the network call.
        _authState.value = (currentState ?: ClientAuthState.Unauthenticated())
            .copy(errorMessage = null, isSubmitting = true)

        val identity = deviceIdentityProvider.resolve()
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
            put("plan", "client-basic")
        }
        payload.putDeviceIdentity(identity)

        // Any exception here, including building the request body, is reported as no connection,
        // and the pending email is kept so a retry still asks for the code.
        val response = try {
            apiProvider().registerClient(payload.toJsonRequestBody())
        } catch (e: Exception) {
            val message = "Sem conexão com o servidor para realizar o cadastro."
            _authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                .copy(
                    errorMessage = message,
                    isSubmitting = false,
                    pendingEmailVerificationFor = pendingEmail,
                )
            return false to message
        }

        return try {
            val json = readResponseBody(response)
            val parsed = PanelClientParser.parseClientResponse(response.code(), json, isRegistration = true)
            // Server profile is preferred, blank fields are filled from the form, and
            // isNewRegistration is forced true.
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
                    isNewRegistration = true,
                    partnerCode = provisionalClient.partnerCode
                        ?: normalizedPartnerCode.takeIf { it.isNotBlank() },
                )
                saveSession(parsed.token, mergedClient)
                // Marks this moment as the last successful status check.
                lastStatusCheckAt.set(System.currentTimeMillis())
                // showRegistrationCodeModal is true only when the merged profile has a non-blank
                // activation code.
                _authState.value = ClientAuthState.Active(
                    client = mergedClient,
                    showRegistrationCodeModal = mergedClient.activationCode.isNotBlank(),
                )
                true to null
            } else {
                val activationCode = parsed.client?.activationCode
                // Only a 2xx reply without a usable token but with a non-blank activation code
                // goes through activateWithCode, whose pair is returned unchanged.
                if (parsed.httpStatus in 200..299 && !activationCode.isNullOrBlank()) {
                    val (activated, message) = activateWithCode(activationCode)
                    if (activated) {
                        // The profile is patched only if activation left the state Active;
                        // otherwise the state activation set is kept.
                        val activeState = _authState.value as? ClientAuthState.Active
                        val currentClient = activeState?.client
                        if (activeState != null && currentClient != null) {
                            val providedClient = parsed.client
                            // Active client fields win, form values fill blanks, and partner code
                            // falls back from active client to server reply to form.
                            val mergedClient = mergeProfile(providedClient, currentClient)
                                .copy(
                                    name = currentClient.name.ifBlank { normalizedName },
                                    email = currentClient.email.ifBlank { normalizedEmail },
                                    phone = currentClient.phone.ifBlank { normalizedPhone },
                                    isNewRegistration = true,
                                    partnerCode = currentClient.partnerCode
                                        ?: providedClient?.partnerCode
                                        ?: normalizedPartnerCode.takeIf { it.isNotBlank() },
                                )
                            saveCachedProfile(mergedClient)
                            // update re-checks for Active inside its loop, so a state that changed
                            // to non-Active in between is left alone; showRegistrationCodeModal is
                            // forced true here.
                            _authState.update { state ->
                                if (state is ClientAuthState.Active) {
                                    state.copy(client = mergedClient, showRegistrationCodeModal = true)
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
                    _authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                        .copy(
                            errorMessage = message,
                            isSubmitting = false,
                            pendingEmailVerificationFor = pendingEmail.takeIf { parsed.code != ClientAccessCode.EMAIL_ALREADY_REGISTERED },
                        )
                    false to message
                }
            }
        } catch (e: Exception) {
            // Failures while reading or parsing the reply, saving the session or activating are
            // also reported as no connection, with the pending email kept.
            val message = "Sem conexão com o servidor para realizar o cadastro."
            _authState.value = (currentState ?: ClientAuthState.Unauthenticated())
                .copy(
                    errorMessage = message,
                    isSubmitting = false,
                    pendingEmailVerificationFor = pendingEmail,
                )
            false to message
        }
    }

    /**
     * Binds a partner code to the client's 8-digit activation code, then writes the server's answer
     * into the cached profile and the auth state. Any thrown error, validation included, is
     * returned as a failed Result.
     */
    suspend fun bindPartnerCode(
        partnerCode: String,
        activationCodeOverride: String? = null,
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
        val rawBody = readResponseBody(response)
        val parsed = PanelClientParser.parseBindPartnerResponse(rawBody)
        // A successful HTTP status still fails when the parsed body reports no success.
        if (!response.isSuccessful || !parsed.success) {
            error(parsed.message.ifBlank { null } ?: "Não foi possível vincular o código da franquia (HTTP ${response.code()}).")
        }

        val current = loadCachedProfile()
        val nextProfile = if (parsed.client != null) {
            val merged = mergeProfile(current, parsed.client)
            merged.copy(
                activationCode = merged.activationCode.ifBlank { activationCode },
                partnerCode = merged.partnerCode ?: normalizedPartner,
                ownerType = parsed.ownerType.ifBlank { null } ?: merged.ownerType
            )
        } else {
            (current ?: PanelClientProfile(activationCode = activationCode)).copy(
                partnerCode = normalizedPartner,
                ownerType = parsed.ownerType.ifBlank { null } ?: current?.ownerType
            )
        }

        saveCachedProfile(nextProfile)
        // Only Active and Restricted states hold a profile to refresh; other states stay unchanged.
        _authState.update { state ->
            when (state) {
                is ClientAuthState.Active -> state.copy(client = nextProfile)
                is ClientAuthState.Restricted -> state.copy(client = nextProfile)
                else -> state
            }
        }
        parsed.copy(client = nextProfile)
    }

    /** Após pagamento aprovado, desbloqueia o painel sem exigir PIN manual. */
    suspend fun applyApprovedPaymentClient(
        incomingClient: PanelClientProfile?,
        fallbackActivationCode: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // Code precedence is the incoming client's code, then the fallback argument, then
        // currentActivationCode(). Each candidate must filter to 8 digits.
        val fallbackCode = fallbackActivationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }
        val code = incomingClient?.activationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }
            ?: fallbackCode
            ?: currentActivationCode()
        if (code.isNullOrBlank()) return@withContext false

        val cached = loadCachedProfile()
        // An incoming client is merged over the cache. Without one, an unexpired cache is reused,
        // and otherwise a minimal active profile is built from the code.
        val merged = when {
            incomingClient != null -> mergeProfile(cached, incomingClient)
            cached != null && !PanelClientParser.isExpiredLocally(cached.expiresAt) -> cached
            else -> PanelClientProfile(
                activationCode = code,
                planName = "Plano ativo",
                status = "active",
                accessAllowed = true,
            )
        }.let {
            // Whichever branch ran, the result is forced to active with access allowed, and a
            // blank activation code is filled with the code.
            it.copy(
                activationCode = it.activationCode.ifBlank { code },
                status = "active",
                accessAllowed = true,
                accessState = "active",
            )
        }

        // Restriction is cleared and the code saved as token before publishing Active, so a
        // restart lands in Checking, not on the expired screen.
        saveCachedProfile(merged)
        clearRestriction()
        saveTokenOnly(code)
        // Recording the time here does not block the forced revalidation below, which ignores the
        // throttle.
        lastStatusCheckAt.set(System.currentTimeMillis())

        _authState.value = ClientAuthState.Active(
            client = merged,
            isRefreshing = false,
            isOfflineCached = false,
            showRegistrationCodeModal = false,
        )

        // Revalida o token no servidor depois do desbloqueio.
        runCatching { checkSessionStatus(force = true) }
        // The result is true even when revalidation fails or the check replaces Active with
        // another state, since runCatching discards its outcome.
        return@withContext true
    }

    suspend fun sendHeartbeat(trackPlayed: Boolean, trackId: String? = null): Unit = withContext(Dispatchers.IO) {
        // Without a token nothing is sent. An empty but non-null token still passes this check.
        val token = tokenRef.get() ?: return@withContext
        val now = System.currentTimeMillis()
        // Example: "panel:abc123" becomes "abc123", "panel:" becomes null, and null stays null.
        val sanitizedTrackId = trackId?.removePrefix("panel:")?.takeIf { it.isNotBlank() }
        if (trackPlayed) {
            val lastHeartbeat = lastPlayHeartbeatAt.get()
            val lastTrack = lastHeartbeatTrackId.get()
            val sameTrack = sanitizedTrackId != null && sanitizedTrackId == lastTrack
            // Repeat beats for the same track need 4000 ms. A different or null track needs 1200
            // ms. Example: same track 3000 ms after the last beat is dropped, and a new track 1500
            // ms after is sent.
            val minGap = if (sameTrack) MIN_PLAY_HEARTBEAT_GAP_MS else MIN_TRACK_SWITCH_DEBOUNCE_MS
            if (now - lastHeartbeat < minGap) {
                return@withContext
            }
            // Throttle state updates before the request, so a failed send still counts. A null
            // track id keeps the previous id.
            if (!lastPlayHeartbeatAt.compareAndSet(lastHeartbeat, now)) {
                return@withContext
            }
            if (sanitizedTrackId != null) {
                lastHeartbeatTrackId.set(sanitizedTrackId)
            }
        }
        val identity = deviceIdentityProvider.resolve()
        val body = JSONObject().apply {
            put("trackPlayed", trackPlayed)
            if (sanitizedTrackId != null) {
                put("trackId", sanitizedTrackId)
            }
            putDeviceIdentity(identity)
        }
        // Network and parse errors are swallowed, and heartbeats never report failure to the
        // caller.
        runCatching {
            val response = apiProvider().sendClientHeartbeat(
                "Bearer $token",
                body = body.toJsonRequestBody(),
            )
            val responseBody = readResponseBody(response)
            val outcome = PanelClientParser.parseClientResponse(response.code(), responseBody)

            // An allowed reply other than 401/403 only merges the returned profile into an
            // existing Active state. Other states are left alone. Refusals go through
            // applyStatusOutcome, which may log out or restrict.
            if (response.code() != 401 && response.code() != 403 && outcome.allowed) {
                outcome.client?.let { incoming ->
                    val merged = mergeProfile(loadCachedProfile(), incoming)
                    saveCachedProfile(merged)
                    _authState.update { state ->
                        if (state is ClientAuthState.Active) {
                            state.copy(client = merged, isOfflineCached = false)
                        } else {
                            state
                        }
                    }
                }
            } else {
                applyStatusOutcome(outcome)
            }
        }
    }

    /**
     * The server logout is best effort, and its failure is ignored. Local data is always cleared
     * and the listener invoked afterwards.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        val token = tokenRef.get()
        if (!token.isNullOrBlank()) {
            runCatching {
                apiProvider().logoutClient("Bearer $token")
            }
        }
        clearSessionLocally()
        onSessionInvalidatedOrBlocked?.invoke()
        _authState.value = ClientAuthState.Unauthenticated(
            noticeMessage = "Voc\u00ea saiu da sua conta. Informe um c\u00f3digo de 8 d\u00edgitos para entrar novamente.",
        )
    }

    /**
     * Clears everything locally without contacting the server, then shows an empty code-entry
     * screen.
     */
    fun switchToCodeEntry() {
        clearSessionLocally()
        onSessionInvalidatedOrBlocked?.invoke()
        _authState.value = ClientAuthState.Unauthenticated()
    }

    fun dismissRegistrationCodeModal() {
        _authState.update { state ->
            if (state is ClientAuthState.Active) {
                state.copy(showRegistrationCodeModal = false)
            } else {
                state
            }
        }
    }

    /** Limpa o erro da tela de código, mantendo o aviso de plano expirado. */
    fun clearAuthError() {
        // Only the expired-plan notice survives. Any other notice is cleared along with the error.
        _authState.update { state ->
            if (state is ClientAuthState.Unauthenticated) {
                state.copy(
                    errorMessage = null,
                    noticeMessage = if (state.isPlanExpired) state.noticeMessage else null,
                )
            } else {
                state
            }
        }
    }

    /**
     * The prefill comes from the cached code, then fallbackCode, and each must filter to 8 digits,
     * otherwise it is blank. The renew URL falls back to DEFAULT_PLANS_RENEW_URL when the cache
     * has none.
     */
    private fun buildExpiredUnauthenticatedState(
        cached: PanelClientProfile?,
        expiredMessage: String?,
        fallbackCode: String = "",
    ): ClientAuthState.Unauthenticated {
        val prefillCode = cached?.activationCode?.filter { it.isDigit() }?.takeIf { it.length == 8 }
            ?: fallbackCode.filter { it.isDigit() }.takeIf { it.length == 8 }
            ?: ""
        return ClientAuthState.Unauthenticated(
            noticeMessage = expiredMessage,
            prefillCode = prefillCode,
            isPlanExpired = true,
            expiredPlanName = cached?.planName?.takeIf { it.isNotBlank() },
            expiredAtFormatted = PanelClientParser.formatExpirationDateBr(cached?.expiresAt),
            renewUrl = cached?.renewUrl ?: DEFAULT_PLANS_RENEW_URL,
        )
    }

    /**
     * Branch order matters. Allowed comes first, then 401 or revoked session, then expiry, then
     * 403 or account restriction, then an unexpired cache. Example: a 403 reply with
     * SUBSCRIPTION_EXPIRED takes the expiry branch, because that branch is tested before the 403
     * one.
     */
    private fun applyStatusOutcome(outcome: PanelClientApiOutcome): Boolean {
        val cached = loadCachedProfile()
        val mergedClient = outcome.client?.let { mergeProfile(cached, it) } ?: cached

        return when {
            outcome.allowed -> {
                // An allowed reply with no profile anywhere still yields Active, with an empty
                // profile.
                val profile = mergedClient ?: PanelClientProfile()
                saveCachedProfile(profile)
                clearRestriction()
                _authState.value = ClientAuthState.Active(
                    client = profile,
                    isRefreshing = false,
                    isOfflineCached = false,
                    showRegistrationCodeModal = (_authState.value as? ClientAuthState.Active)?.showRegistrationCodeModal
                        ?: false,
                )
                true
            }

            // A revoked or invalid session clears token, profile and restriction, so nothing is
            // prefilled afterwards.
            outcome.httpStatus == 401 || outcome.code.isRevokedOrInvalidSession -> {
                clearSessionLocally()
                onSessionInvalidatedOrBlocked?.invoke()
                _authState.value = ClientAuthState.Unauthenticated(
                    errorMessage = PanelClientParser.defaultMessageForCode(outcome.code, outcome.message),
                )
                false
            }

            outcome.code == ClientAccessCode.SUBSCRIPTION_EXPIRED -> {
                if (mergedClient != null) {
                    saveCachedProfile(mergedClient)
                }
                // Expiry clears the token but keeps the profile, so the expired screen can prefill
                // the code and plan details. The saved restriction makes a restart show the same
                // screen.
                clearTokenOnly()
                onSessionInvalidatedOrBlocked?.invoke()
                val message = PanelClientParser.defaultMessageForCode(outcome.code, outcome.message)
                saveRestriction(outcome.code, message)
                _authState.value = buildExpiredUnauthenticatedState(
                    cached = mergedClient,
                    expiredMessage = message,
                )
                false
            }

            // Suspension or block keeps the token, so a later status check can lift the
            // restriction once the server allows access again.
            outcome.httpStatus == 403 || outcome.code.isAccountRestricted -> {
                if (mergedClient != null) {
                    saveCachedProfile(mergedClient)
                }
                onSessionInvalidatedOrBlocked?.invoke()
                val message = PanelClientParser.defaultMessageForCode(outcome.code, outcome.message)
                saveRestriction(outcome.code, message)
                _authState.value = ClientAuthState.Restricted(
                    code = outcome.code,
                    message = message,
                    client = mergedClient,
                    isChecking = false,
                )
                false
            }

            // Other outcomes, such as server errors, fall back to an unexpired cached profile.
            // This branch uses the stored cache, not the merged reply.
            cached != null && !PanelClientParser.isExpiredLocally(cached.expiresAt) -> {
                _authState.value = ClientAuthState.Active(
                    client = cached,
                    isRefreshing = false,
                    isOfflineCached = true,
                )
                true
            }

            else -> {
                val message = PanelClientParser.defaultMessageForCode(outcome.code, outcome.message)
                _authState.value = ClientAuthState.Unauthenticated(errorMessage = message)
                false
            }
        }
    }

    /**
     * Blank strings and null values in incoming fall back to old. totalPlays keeps old unless
     * incoming is above 0. accessAllowed always takes incoming. Example: incoming name "" with old
     * "Ana" keeps "Ana".
     */
    private fun mergeProfile(old: PanelClientProfile?, incoming: PanelClientProfile): PanelClientProfile {
        if (old == null) return incoming
        return incoming.copy(
            id = incoming.id.ifBlank { old.id },
            name = incoming.name.ifBlank { old.name },
            email = incoming.email.ifBlank { old.email },
            phone = incoming.phone.ifBlank { old.phone },
            activationCode = incoming.activationCode.ifBlank { old.activationCode },
            planName = incoming.planName.ifBlank { old.planName },
            status = incoming.status.ifBlank { old.status },
            expiresAt = incoming.expiresAt ?: old.expiresAt,
            daysRemaining = incoming.daysRemaining ?: old.daysRemaining,
            totalPlays = if (incoming.totalPlays > 0) incoming.totalPlays else old.totalPlays,
            renewUrl = incoming.renewUrl ?: old.renewUrl,
            accessAllowed = incoming.accessAllowed,
            accessState = incoming.accessState ?: old.accessState,
            resellerId = incoming.resellerId ?: old.resellerId,
            resellerName = incoming.resellerName ?: old.resellerName,
            franchiseName = incoming.franchiseName ?: old.franchiseName,
            resellerPhone = incoming.resellerPhone ?: old.resellerPhone,
            partnerCode = incoming.partnerCode ?: old.partnerCode,
            trialOrigin = incoming.trialOrigin ?: old.trialOrigin,
            ownerType = incoming.ownerType ?: old.ownerType,
        )
    }

    /**
     * The token is saved first, then the profile, and any saved restriction is removed, so a new
     * session never starts restricted.
     */
    private fun saveSession(token: String, profile: PanelClientProfile) {
        saveTokenOnly(token)
        saveCachedProfile(profile)
        clearRestriction()
    }

    /**
     * The code is stored by its wireCode and read back through ClientAccessCode.fromWire.
     */
    private fun saveRestriction(code: ClientAccessCode, message: String?) {
        prefs.edit()
            .putString(KEY_RESTRICTED_CODE, code.wireCode)
            .putString(KEY_RESTRICTED_MSG, message)
            .apply()
    }

    private fun clearRestriction() {
        prefs.edit()
            .remove(KEY_RESTRICTED_CODE)
            .remove(KEY_RESTRICTED_MSG)
            .apply()
    }

    /**
     * A stored code is decoded as if from a 403 reply, and codes failing isAccountRestricted give
     * null. A missing message is replaced with the default for that code.
     */
    private fun loadSavedRestriction(): Pair<ClientAccessCode, String>? {
        val codeWire = prefs.getString(KEY_RESTRICTED_CODE, null) ?: return null
        val code = ClientAccessCode.fromWire(codeWire, httpStatus = 403)
        if (!code.isAccountRestricted) return null
        val message = prefs.getString(KEY_RESTRICTED_MSG, null)
            ?: PanelClientParser.defaultMessageForCode(code, null)
        return code to message
    }

    /**
     * The in-memory token is set first. Successful encryption writes the encrypted key and removes
     * the plain fallback. Failed encryption writes only the plain fallback key.
     */
    private fun saveTokenOnly(token: String) {
        tokenRef.set(token)
        val encrypted = encryptString(token)
        if (encrypted != null) {
            prefs.edit()
                .putString(KEY_TOKEN_ENC, encrypted)
                .remove(KEY_TOKEN_FALLBACK)
                .apply()
        } else {
            prefs.edit().putString(KEY_TOKEN_FALLBACK, token).apply()
        }
    }

    /**
     * The encrypted value is preferred. When it is missing, fails to decrypt or decrypts to blank,
     * the plain fallback is returned if non-blank.
     */
    private fun loadStoredToken(): String? {
        val encrypted = prefs.getString(KEY_TOKEN_ENC, null)
        if (!encrypted.isNullOrBlank()) {
            decryptString(encrypted)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return prefs.getString(KEY_TOKEN_FALLBACK, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Null fields are written as JSONObject.NULL, so every key is present in the stored JSON.
     */
    private fun saveCachedProfile(profile: PanelClientProfile) {
        val json = JSONObject().apply {
            put("id", profile.id)
            put("name", profile.name)
            put("email", profile.email)
            put("phone", profile.phone)
            put("activationCode", profile.activationCode)
            put("planName", profile.planName)
            put("status", profile.status)
            put("expiresAt", profile.expiresAt ?: JSONObject.NULL)
            put("daysRemaining", profile.daysRemaining ?: JSONObject.NULL)
            put("totalPlays", profile.totalPlays)
            put("renewUrl", profile.renewUrl ?: JSONObject.NULL)
            put("accessAllowed", profile.accessAllowed)
            put("accessState", profile.accessState ?: JSONObject.NULL)
            put("resellerId", profile.resellerId ?: JSONObject.NULL)
            put("resellerName", profile.resellerName ?: JSONObject.NULL)
            put("franchiseName", profile.franchiseName ?: JSONObject.NULL)
            put("resellerPhone", profile.resellerPhone ?: JSONObject.NULL)
            put("partnerCode", profile.partnerCode ?: JSONObject.NULL)
            put("trialOrigin", profile.trialOrigin ?: JSONObject.NULL)
            put("ownerType", profile.ownerType ?: JSONObject.NULL)
        }
        prefs.edit().putString(KEY_PROFILE_JSON, json.toString()).apply()
    }

    /**
     * Any parse failure returns null, as if nothing were cached. optString turns a stored
     * JSONObject.NULL into the text "null", which is why that text is treated as absent.
     */
    private fun loadCachedProfile(): PanelClientProfile? {
        val raw = prefs.getString(KEY_PROFILE_JSON, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)

            fun JSONObject.optCleanStr(key: String): String? {
                val value = optString(key, "").trim()
                return value.takeIf { it.isNotBlank() && it != "null" }
            }

            val expiresAt = json.optString("expiresAt", "").takeIf { it.isNotBlank() && it != "null" }
            // A stored daysRemaining is used as is. When it is missing or null, it is recomputed
            // from expiresAt at load time.
            val daysRemaining = if (json.has("daysRemaining") && !json.isNull("daysRemaining")) {
                json.optInt("daysRemaining")
            } else {
                PanelClientParser.computeDaysRemaining(expiresAt)
            }
            // renewUrl passes through PanelJsonParser.sanitizeRemoteUrl, and resellerPhone keeps
            // only digits, becoming null if none remain. accessAllowed defaults to true when
            // absent.
            PanelClientProfile(
                id = json.optString("id", ""),
                name = json.optString("name", ""),
                email = json.optString("email", ""),
                phone = json.optString("phone", ""),
                activationCode = json.optString("activationCode", ""),
                planName = json.optString("planName", ""),
                status = json.optString("status", ""),
                expiresAt = expiresAt,
                daysRemaining = daysRemaining,
                totalPlays = json.optInt("totalPlays", 0),
                renewUrl = json.optString("renewUrl", "").takeIf { it.isNotBlank() && it != "null" }
                    ?.let(PanelJsonParser::sanitizeRemoteUrl),
                accessAllowed = json.optBoolean("accessAllowed", true),
                accessState = json.optCleanStr("accessState"),
                resellerId = json.optCleanStr("resellerId"),
                resellerName = json.optCleanStr("resellerName"),
                franchiseName = json.optCleanStr("franchiseName"),
                resellerPhone = json.optCleanStr("resellerPhone")?.filter { it.isDigit() }?.takeIf { it.isNotBlank() },
                partnerCode = json.optCleanStr("partnerCode"),
                trialOrigin = json.optCleanStr("trialOrigin"),
                ownerType = json.optCleanStr("ownerType"),
            )
        }.getOrNull()
    }

    /**
     * Resetting the timestamp makes the next non-forced check go to the server. The profile and
     * restriction are left in place.
     */
    private fun clearTokenOnly() {
        tokenRef.set(null)
        lastStatusCheckAt.set(0L)
        prefs.edit()
            .remove(KEY_TOKEN_ENC)
            .remove(KEY_TOKEN_FALLBACK)
            .apply()
    }

    /**
     * Clears token, cached profile and restriction. Only the Keystore key and the device identity
     * data remain.
     */
    private fun clearSessionLocally() {
        clearTokenOnly()
        prefs.edit().remove(KEY_PROFILE_JSON).remove(KEY_RESTRICTED_CODE).remove(KEY_RESTRICTED_MSG).apply()
    }

    /**
     * A single AES-256 GCM key is created under KEYSTORE_ALIAS on first use and reused after that.
     * Any Keystore failure returns null, and callers then skip encryption.
     */
    private fun getOrCreateSecretKey(): SecretKey? {
        return runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val existing = keyStore.getKey(KEYSTORE_ALIAS, null) as? SecretKey
            if (existing != null) return existing

            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE,
            )
            val spec = KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
            keyGenerator.init(spec)
            keyGenerator.generateKey()
        }.getOrNull()
    }

    /**
     * The cipher creates a fresh IV for each call. The output is "base64(iv):base64(ciphertext)"
     * without line wrapping. Any failure returns null, and saveTokenOnly then uses the plain
     * fallback.
     */
    private fun encryptString(plainText: String): String? {
        return runCatching {
            val secretKey = getOrCreateSecretKey() ?: return null
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val iv = cipher.iv
            val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            "${Base64.encodeToString(iv, Base64.NO_WRAP)}:" +
                Base64.encodeToString(cipherText, Base64.NO_WRAP)
        }.getOrNull()
    }

    /**
     * The input must split into exactly two parts on ':'. GCM uses a 128-bit tag, so altered data
     * or a different key makes doFinal throw, and the result is null.
     */
    private fun decryptString(encoded: String): String? {
        return runCatching {
            val parts = encoded.split(':')
            if (parts.size != 2) return null
            val secretKey = getOrCreateSecretKey() ?: return null
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val cipherBytes = Base64.decode(parts[1], Base64.NO_WRAP)
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
            String(cipher.doFinal(cipherBytes), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * drmId and androidId are added only when present. The device model is sent as both deviceName
     * and deviceModel, and the app version is fixed.
     */
    private fun JSONObject.putDeviceIdentity(identity: DeviceIdentity) {
        put("deviceId", identity.deviceId)
        put("deviceMac", identity.deviceMac)
        put("deviceFingerprint", identity.deviceFingerprint)
        identity.drmId?.let { put("drmId", it) }
        identity.androidId?.let { put("androidId", it) }
        put("deviceName", identity.deviceModel)
        put("deviceModel", identity.deviceModel)
        put("appVersion", "2.4.3")
        put("apkVersion", "2.4.3")
    }

    /**
     * 2xx replies read the body, others read the error body. Both are closed after reading, and
     * any failure returns "", which is then handed to the parser.
     */
    private fun readResponseBody(response: Response<ResponseBody>): String {
        return runCatching {
            if (response.isSuccessful) {
                response.body()?.use { it.string() }.orEmpty()
            } else {
                response.errorBody()?.use { it.string() }.orEmpty()
            }
        }.getOrDefault("")
    }

    private fun JSONObject.toJsonRequestBody(): RequestBody =
        toString().toRequestBody(JSON_MEDIA_TYPE)

    companion object {
        private const val PREFS_NAME = "upmusic_client_session"
        private const val KEY_TOKEN_ENC = "client_token_enc_v1"
        private const val KEY_TOKEN_FALLBACK = "client_token_fb_v1"
        private const val KEY_PROFILE_JSON = "client_profile_json_v1"
        private const val KEY_RESTRICTED_CODE = "client_restricted_code_v1"
        private const val KEY_RESTRICTED_MSG = "client_restricted_msg_v1"

        // 120_000 ms between non-forced status checks while Active. 4000 ms between play beats for
        // the same track, and 1200 ms when the track changes.
        private const val MIN_RESUME_RECHECK_MS = 2 * 60 * 1000L
        private const val MIN_PLAY_HEARTBEAT_GAP_MS = 4000L
        private const val MIN_TRACK_SWITCH_DEBOUNCE_MS = 1200L

        private const val KEYSTORE_ALIAS = "upmusic_client_token_aes_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
        const val DEFAULT_PLANS_RENEW_URL = "https://plans.example"

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
