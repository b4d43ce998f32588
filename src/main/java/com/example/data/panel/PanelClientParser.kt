/*
 * Turns the panel server's JSON replies into access outcomes, client profiles and partner-binding
 * results, and supplies the date and e-mail helpers those parsers share. Each parse method copes
 * with a missing, blank or non-object body by falling back to an empty JSONObject. It then unwraps
 * an optional "data" envelope and reads every field through a list of alternative key spellings,
 * first in the inner payload and then in the outer root. parseClientResponse and
 * parseBindPartnerResponse find a client object and pass it to parseProfileFromJson, which uses
 * parseIsoToEpochMs and computeDaysRemaining when no day count is sent. The object holds no state,
 * so its methods can be called in any order.
 */
package com.example.data.panel

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import org.json.JSONObject

/**
 * Stateless singleton. Every lookup helper returns null instead of throwing, so a missing key
 * makes a chain move on to its next fallback.
 */
object PanelClientParser {

    /** Formata validade ISO / epoch para dd/MM/yyyy em pt-BR. */
    fun formatExpirationDateBr(rawIso: String?): String? {
        // Accepts both epoch numbers and ISO-like text, because parseIsoToEpochMs handles both.
        val ms = parseIsoToEpochMs(rawIso)
        if (ms != null) {
            return SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(ms))
        }
        // When the value can't be parsed, the raw text is shown unchanged rather than dropped,
        // unless it is null or blank.
        return rawIso?.takeIf { it.isNotBlank() }
    }

    /** Dias restantes (arredonda para cima quando há fração de dia). */
    fun computeDaysRemaining(rawIso: String?, nowMs: Long = System.currentTimeMillis()): Int? {
        // An unparseable or absent date yields null rather than 0, so callers can tell "unknown"
        // apart from "expired".
        val expiryMs = parseIsoToEpochMs(rawIso) ?: return null
        val diffMs = expiryMs - nowMs
        // An expiry exactly at nowMs counts as 0 days here, yet isExpiredLocally reports it as not
        // expired because it uses a strict comparison.
        if (diffMs <= 0L) return 0
        // Example: 36 hours left is 1.5 days, which rounds up to 2; one millisecond left still
        // gives 1.
        val days = ceil(diffMs.toDouble() / PanelClientParser.MILLIS_PER_DAY).toInt()
        return days
    }

    /** True se a data de expiração já venceu. */
    fun isExpiredLocally(rawIso: String?, nowMs: Long = System.currentTimeMillis()): Boolean {
        // An unknown date is treated as not expired, so access is never denied locally on a date
        // that can't be read.
        val expiryMs = parseIsoToEpochMs(rawIso) ?: return false
        return expiryMs < nowMs
    }

    fun isValidEmail(raw: String): Boolean {
        val e = raw.trim()
        if (e.length < 5 || ' ' in e) return false
        val at = e.indexOf('@')
        // Requires exactly one '@' with at least one character before it.
        if (at <= 0 || at != e.lastIndexOf('@')) return false
        val local = e.substring(0, at)
        val domain = e.substring(at + 1)
        val dot = domain.indexOf('.')
        // The domain needs a dot that is neither first nor last and no empty label, so "a@.com",
        // "a@b." and "a@b..com" all fail.
        return local.isNotBlank() && dot > 0 && dot < domain.length - 1 && !domain.contains("..")
    }

    fun parseSendEmailCodeResponse(httpStatus: Int, rawBody: String?): PanelEmailCodeOutcome {
        val trimmed = rawBody?.trim().orEmpty()
        // Any body that isn't a JSON object, or that fails to parse, becomes an empty object, so
        // every lookup below falls through to its default.
        val root = runCatching {
            if (trimmed.startsWith("{")) JSONObject(trimmed) else JSONObject()
        }.getOrDefault(JSONObject())
        val payload = root.optJSONObject("data") ?: root
        val code = ClientAccessCode.fromWire(
            optStringSafe(payload, "code", "errorCode", "error_code")
                ?: optStringSafe(root, "code", "errorCode", "error_code"),
            httpStatus,
        )
        val sentField = optBooleanNullable(payload, "sent", "ok", "success", "dispatched")
            ?: optBooleanNullable(root, "sent", "ok", "success", "dispatched")
        // A 2xx reply with no explicit flag counts as sent. An explicit false still wins, and any
        // non-2xx status is never sent.
        val sent = httpStatus in 200..299 && (sentField ?: true)
        val expires =
            optIntNullable(payload, "expiresInSec", "expires_in_sec", "ttlSec", "ttl", "expiresIn")
                ?: optIntNullable(root, "expiresInSec", "expires_in_sec", "ttlSec", "expiresIn")
                ?: 600
        val cooldown = optIntNullable(
            payload,
            "cooldownSec",
            "cooldown_sec",
            "retryAfterSec",
            "retry_after",
            "resendAfterSec",
        )
            ?: optIntNullable(root, "cooldownSec", "cooldown_sec", "retryAfterSec", "retry_after")
            ?: 60
        val msg = optStringSafe(payload, "message", "error", "reason", "detail")
            ?: optStringSafe(root, "message", "error", "reason", "detail")
        return PanelEmailCodeOutcome(
            httpStatus = httpStatus,
            sent = sent,
            expiresInSec = expires.coerceAtLeast(60),
            cooldownSec = cooldown.coerceIn(15, 300),
            message = msg,
            code = code,
        )
    }

    /**
     * A non-blank server message always takes priority. Only when it is absent is a fixed
     * Portuguese text chosen by code, with a generic retry message for any code not listed.
     */
    fun defaultMessageForCode(code: ClientAccessCode, serverMessage: String?): String {
        if (!serverMessage.isNullOrBlank()) return serverMessage
        return when (code) {
            ClientAccessCode.INVALID_ACTIVATION_CODE ->
                "Código de ativação inválido. Confira os 8 dígitos e tente novamente."
            ClientAccessCode.INVALID_EMAIL_CODE ->
                "Código de verificação inválido. Confira o código enviado para o seu e-mail."
            ClientAccessCode.EMAIL_CODE_EXPIRED ->
                "O código de verificação expirou. Toque em reenviar para receber um novo."
            ClientAccessCode.EMAIL_ALREADY_REGISTERED ->
                "Este e-mail já está cadastrado. Entre com seu código de 8 dígitos."
            ClientAccessCode.INVALID_TOKEN ->
                "Sua sessão expirou. Digite seu código de 8 dígitos para entrar novamente."
            ClientAccessCode.SESSION_REVOKED ->
                "Sua sessão foi encerrada porque um novo código foi gerado no painel."
            ClientAccessCode.ACCOUNT_BLOCKED ->
                "Sua conta está bloqueada. Entre em contato com o suporte do Up Music."
            ClientAccessCode.ACCOUNT_SUSPENDED ->
                "Sua conta está temporariamente suspensa. Fale com o suporte para reativar."
            ClientAccessCode.SUBSCRIPTION_EXPIRED ->
                "Seu acesso venceu. Renove seu plano para continuar ouvindo suas músicas."
            ClientAccessCode.TRIAL_ALREADY_USED ->
                "Este aparelho já utilizou o teste grátis de 7 dias. Informe um código de 8 números ou fale com o suporte."
            ClientAccessCode.DEVICE_ALREADY_REGISTERED ->
                "Este aparelho já possui um cadastro no teste grátis. Use o código de 8 números para entrar."
            ClientAccessCode.DEVICE_BLOCKED ->
                "Este aparelho foi bloqueado no painel. Entre em contato com o suporte do Up Music."
            else ->
                "Não foi possível validar seu acesso agora. Tente novamente."
        }
    }

    /**
     * Builds the result of an access or login call: whether access is allowed, the access code,
     * any message and token, and a parsed profile when a client object can be found.
     */
    @Throws(IOException::class)
    fun parseClientResponse(
        httpStatus: Int,
        rawBody: String?,
        isRegistration: Boolean = false,
    ): PanelClientApiOutcome {
        val trimmed = rawBody?.trim().orEmpty()
        val root = runCatching {
            if (trimmed.startsWith("{")) JSONObject(trimmed) else JSONObject()
        }.getOrDefault(JSONObject())

        // A resposta pode vir envelopada em { data: { ... } }.
        val payload = root.optJSONObject("data") ?: root

        val errorCodeStr =
            optStringSafe(payload, "code", "errorCode", "error_code")
                ?: optStringSafe(root, "code", "errorCode", "error_code")
        val code = ClientAccessCode.fromWire(errorCodeStr, httpStatus)

        // Looks for a nested "client" or "user" first in the payload and then in the root. Only if
        // neither exists is the payload or the root itself taken as the client, when it carries
        // typical client keys.
        val clientJson = payload.optJSONObject("client")
            ?: payload.optJSONObject("user")
            ?: root.optJSONObject("client")
            ?: root.optJSONObject("user")
            ?: payload.takeIf { it.hasClientFields() }
            ?: root.takeIf { it.hasClientFields() }

        // The explicit flag is looked up in the payload, then the client object with its own key
        // order, then the root.
        val allowedField =
            optBooleanNullable(payload, "allowed", "accessAllowed", "access_allowed")
                ?: clientJson?.let {
                    optBooleanNullable(it, "accessAllowed", "access_allowed", "allowed")
                }
                ?: optBooleanNullable(root, "allowed", "accessAllowed", "access_allowed")

        val accessAllowed = when {
            // These statuses always deny access, even if the body says allowed.
            httpStatus == 401 || httpStatus == 403 || httpStatus == 409 -> false
            // An explicit true is still overridden when the code reports a restricted account or a
            // revoked or invalid session. For example, a 200 reply with allowed=true and a
            // restricted code gives false.
            allowedField != null -> allowedField &&
                !code.isAccountRestricted &&
                !code.isRevokedOrInvalidSession
            // With no flag, a successful status grants access unless the code is restricting. Any
            // other status falls to the final false.
            httpStatus in 200..299 ->
                !code.isAccountRestricted && !code.isRevokedOrInvalidSession
            else -> false
        }

        val message =
            optStringSafe(payload, "message", "error", "reason", "detail")
                ?: optStringSafe(root, "message", "error", "reason", "detail")

        val session = payload.optJSONObject("session") ?: root.optJSONObject("session")
        // The token is searched in the payload, then a nested "session" object, then the root. The
        // session lookup accepts fewer spellings.
        val sessionToken = optStringSafe(payload, "token", "accessToken", "access_token", "bearerToken", "sessionToken")
            ?: session?.let { optStringSafe(it, "token", "accessToken", "access_token") }
            ?: optStringSafe(root, "token", "accessToken", "access_token", "bearerToken", "sessionToken")
        val trialDays = optIntNullable(payload, "trialDays", "trial_days")
            ?: optIntNullable(root, "trialDays", "trial_days")

        // The payload is passed as the fallback root, so profile fields missing from the client
        // object can still come from the envelope.
        val profile = clientJson?.let { parseProfileFromJson(it, payload, isRegistration) }

        return PanelClientApiOutcome(
            httpStatus = httpStatus,
            allowed = accessAllowed,
            code = code,
            message = message,
            token = sessionToken,
            client = profile,
            trialDays = trialDays,
        )
    }

    /**
     * Fills a profile from obj, falling back to its "subscription" object and then to fallbackRoot
     * for most fields. Text fields that are absent become empty strings or null as typed.
     */
    @Throws(IOException::class)
    fun parseProfileFromJson(
        obj: JSONObject,
        fallbackRoot: JSONObject = obj,
        isRegistration: Boolean = false,
    ): PanelClientProfile {
        val subscription = obj.optJSONObject("subscription")
            ?: fallbackRoot.optJSONObject("subscription")
        // The plan may sit directly on the client or inside its subscription.
        val plan = obj.optJSONObject("plan")
            ?: subscription?.optJSONObject("plan")

        // Numeric ids are accepted and turned into text, so 42 becomes "42". An absent id becomes
        // the empty string.
        val id = optIdSafe(obj, "id", "_id", "clientId", "client_id") ?: ""
        val name = optStringSafe(obj, "name", "fullName", "full_name").orEmpty()
        val email = optStringSafe(obj, "email").orEmpty()
        val phone = optStringSafe(obj, "phone", "whatsapp", "telefone").orEmpty()
        val activationCode = optStringSafe(obj, "activationCode", "activation_code", "accessCode", "access_code")
            ?: optStringSafe(fallbackRoot, "activationCode", "activation_code")
            ?: ""
        // A plan object's name wins over flat plan-name keys.
        val planName = plan?.let { optStringSafe(it, "name", "title") }
            ?: optStringSafe(obj, "planName", "plan_name", "plan")
            ?: subscription?.let { optStringSafe(it, "planName", "plan_name", "plan") }
            ?: optStringSafe(fallbackRoot, "planName", "plan_name", "plan")
            ?: ""
        val accountStatus = optStringSafe(obj, "status", "accountStatus", "account_status")
            ?: subscription?.let { optStringSafe(it, "status") }
            ?: ""
        val expiresAt = optStringSafe(obj, "expiresAt", "expires_at", "expirationDate", "validUntil", "valid_until")
            ?: subscription?.let {
                optStringSafe(it, "expiresAt", "expires_at", "validUntil", "valid_until")
            }
            ?: optStringSafe(fallbackRoot, "expiresAt", "expires_at", "validUntil")

        // As a last resort the envelope's trial length stands in for the remaining days.
        val daysFromJson = optIntNullable(obj, "daysRemaining", "days_remaining", "remainingDays", "remaining_days")
            ?: subscription?.let {
                optIntNullable(it, "daysRemaining", "days_remaining", "remainingDays")
            }
            ?: optIntNullable(fallbackRoot, "daysRemaining", "days_remaining", "remainingDays")
            ?: optIntNullable(fallbackRoot, "trialDays", "trial_days")

        // Only when no count was sent is the value computed from the expiry date. It stays null if
        // that date is missing or unparseable.
        val daysRemaining = daysFromJson ?: computeDaysRemaining(expiresAt)

        val totalPlays = optIntNullable(obj, "totalPlays", "total_plays", "playsCount", "plays_count", "plays") ?: 0
        val renewUrl = optStringSafe(obj, "renewUrl", "renew_url", "renewalUrl", "checkoutUrl", "plansUrl", "paymentUrl")
            ?: subscription?.let {
                optStringSafe(it, "renewUrl", "renew_url", "checkoutUrl", "plansUrl")
            }
            ?: optStringSafe(fallbackRoot, "renewUrl", "renew_url", "renewalUrl", "checkoutUrl", "plansUrl", "paymentUrl")

        // isNewRegistration comes from the caller's isRegistration argument, never from the JSON.
        return PanelClientProfile(
            id = id,
            name = name,
            email = email,
            phone = phone,
            activationCode = activationCode,
            planName = planName,
            status = accountStatus,
            expiresAt = expiresAt,
            daysRemaining = daysRemaining,
            totalPlays = totalPlays,
            isNewRegistration = isRegistration,
            renewUrl = PanelJsonParser.sanitizeRemoteUrl(renewUrl),
            accessAllowed =
                optBooleanNullable(obj, "accessAllowed", "access_allowed", "allowed")
                    ?: optBooleanNullable(fallbackRoot, "accessAllowed", "access_allowed", "allowed"),
            accessState = optStringSafe(obj, "accessState", "access_state")
                ?: optStringSafe(fallbackRoot, "accessState", "access_state"),
            resellerId = optIdSafe(obj, "resellerId", "reseller_id")
                ?: optIdSafe(fallbackRoot, "resellerId", "reseller_id"),
            resellerName = optStringSafe(obj, "resellerName", "reseller_name")
                ?: optStringSafe(fallbackRoot, "resellerName", "reseller_name"),
            franchiseName = optStringSafe(obj, "franchiseName", "franchise_name")
                ?: optStringSafe(fallbackRoot, "franchiseName", "franchise_name"),
            resellerPhone = (optStringSafe(obj, "resellerPhone", "reseller_phone")
                ?: optStringSafe(fallbackRoot, "resellerPhone", "reseller_phone"))
                    ?.filter { it.isDigit() }
                    ?.takeIf { it.isNotBlank() },
            partnerCode = optStringSafe(obj, "partnerCode", "partner_code")
                ?: optStringSafe(fallbackRoot, "partnerCode", "partner_code"),
            trialOrigin = optStringSafe(obj, "trialOrigin", "trial_origin")
                ?: optStringSafe(fallbackRoot, "trialOrigin", "trial_origin"),
            ownerType = optStringSafe(obj, "ownerType", "owner_type")
                ?: optStringSafe(fallbackRoot, "ownerType", "owner_type"),
        )
    }

    /**
     * Turns epoch text or a date string into epoch milliseconds, returning null for blank or
     * unparseable input.
     */
    internal fun parseIsoToEpochMs(raw: String?): Long? {
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return null
        // Plain integers are epoch values. A 10-digit value is multiplied by 1000 as seconds,
        // while a 13-digit value is already milliseconds.
        if (s.toLongOrNull() != null) {
            val n = s.toLong()
            // heurística: > ~ano 5138 em segundos => provavelmente ms
            return if (n > 100_000_000_000L) n else n * 1000L
        }
        // Most specific first matters. SimpleDateFormat.parse accepts a matching prefix and
        // ignores trailing text, so trying "yyyy-MM-dd" early would silently drop the time part.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
        )
        for (pattern in patterns) {
            try {
                // Locale.US keeps digit and symbol parsing independent of the device locale.
                val sdf = SimpleDateFormat(pattern, Locale.US)
                // A literal 'Z' and patterns without an offset are read as UTC. Patterns with XXX
                // take the offset from the text itself.
                if (pattern.endsWith("'Z'") || !pattern.contains("X")) {
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                }
                val date = sdf.parse(s) ?: continue
                return date.time
            } catch (_: Throwable) {
            }
        }
        return null
    }

    /**
     * 86,400,000 ms.
     */
    private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L

    /**
     * Tells whether an object looks like a bare client record, used when no nested "client" or
     * "user" object exists.
     */
    private fun JSONObject.hasClientFields(): Boolean =
        has("activationCode") || has("activation_code") ||
            has("expiresAt") || has("expires_at") ||
            has("email") || has("plan") || has("planName") || has("plan_name") ||
            has("daysRemaining") || has("franchiseName") || has("resellerId")

    /**
     * Returns the first key whose value is a non-blank string that isn't the text "null", trimmed.
     * Numbers and other types are skipped, so the next key is tried.
     */
    private fun optStringSafe(obj: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            val value = obj.opt(key) ?: continue
            if (value is String) {
                val trimmed = value.trim()
                if (trimmed.isNotEmpty() && !trimmed.equals("null", ignoreCase = true)) {
                    return trimmed
                }
            }
        }
        return null
    }

    /**
     * Same as optStringSafe, but also accepts numbers as text, because ids may arrive numeric.
     */
    private fun optIdSafe(obj: JSONObject, vararg keys: String): String? {
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            when (val value = obj.opt(key)) {
                is String -> {
                    val trimmed = value.trim()
                    if (trimmed.isNotEmpty() && !trimmed.equals("null", ignoreCase = true)) {
                        return trimmed
                    }
                }
                is Number -> return value.toString()
            }
        }
        return null
    }

    /**
     * Accepts JSON booleans, numbers (non-zero is true, truncated first, so 0.5 is false) and the
     * exact strings true/false/1/0, ignoring case for the words. Any other string, such as "yes",
     * falls through to the next key.
     */
    private fun optBooleanNullable(obj: JSONObject, vararg keys: String): Boolean? {
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            when (val value = obj.opt(key)) {
                is Boolean -> return value
                is Number -> return value.toInt() != 0
                is String -> {
                    if (value.equals("true", ignoreCase = true) || value == "1") return true
                    if (value.equals("false", ignoreCase = true) || value == "0") return false
                }
            }
        }
        return null
    }

    /**
     * Numbers are truncated, so 12.9 gives 12. Strings are trimmed and must be whole integers, so
     * "12.5" is skipped.
     */
    private fun optIntNullable(obj: JSONObject, vararg keys: String): Int? {
        for (key in keys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            when (val value = obj.opt(key)) {
                is Number -> return value.toInt()
                is String -> value.trim().toIntOrNull()?.let { return it }
            }
        }
        return null
    }

    /** Resposta de vínculo com parceiro: { data: { status, ownerType, message, client } } */
    @Throws(IOException::class)
    fun parseBindPartnerResponse(rawBody: String?): PanelBindPartnerResult {
        // Uses the same tolerant body handling as the other parsers.
        val trimmed = rawBody?.trim().orEmpty()
        val root = runCatching {
            if (trimmed.startsWith("{")) JSONObject(trimmed) else JSONObject()
        }.getOrDefault(JSONObject())
        val payload = root.optJSONObject("data") ?: root
        // The elvis binds before orEmpty applies only to the root lookup, so status is never null;
        // a missing value gives the empty string.
        val status = optStringSafe(payload, "status") ?: optStringSafe(root, "status").orEmpty()
        val ownerType = optStringSafe(payload, "ownerType", "owner_type")
            ?: optStringSafe(root, "ownerType", "owner_type").orEmpty()
        val message = optStringSafe(payload, "message", "detail", "error") ?: optStringSafe(root, "message", "detail", "error").orEmpty()
        // Unlike parseClientResponse, only "client" is searched, with no "user" key, and only the
        // payload is checked for bare client fields.
        val clientJson = payload.optJSONObject("client") ?: root.optJSONObject("client")
            ?: payload.takeIf { it.hasClientFields() }
        // Partner binding never marks the profile as a trial.
        val profile = clientJson?.let { parseProfileFromJson(it, payload, false) }
        return PanelBindPartnerResult(
            status = status,
            ownerType = ownerType,
            message = message,
            client = profile,
        )
    }
}
