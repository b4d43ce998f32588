/*
 * Turns a server's access result into one fixed outcome. fromWire first compares the trimmed,
 * uppercased text with each entry's wireCode. If nothing matches, it tries a table of alias
 * spellings, and only then falls back on the HTTP status. Two derived flags group the outcomes
 * into session failures and account restrictions.
 */
package com.example.data.panel

enum class ClientAccessCode(val wireCode: String) {
    OK("OK"),
    INVALID_ACTIVATION_CODE("INVALID_ACTIVATION_CODE"),
    INVALID_EMAIL_CODE("INVALID_EMAIL_CODE"),
    EMAIL_CODE_EXPIRED("EMAIL_CODE_EXPIRED"),
    EMAIL_ALREADY_REGISTERED("EMAIL_ALREADY_REGISTERED"),
    INVALID_TOKEN("INVALID_TOKEN"),
    SESSION_REVOKED("SESSION_REVOKED"),
    ACCOUNT_BLOCKED("ACCOUNT_BLOCKED"),
    ACCOUNT_SUSPENDED("ACCOUNT_SUSPENDED"),
    SUBSCRIPTION_EXPIRED("SUBSCRIPTION_EXPIRED"),
    TRIAL_ALREADY_USED("TRIAL_ALREADY_USED"),
    DEVICE_ALREADY_REGISTERED("DEVICE_ALREADY_REGISTERED"),
    DEVICE_BLOCKED("DEVICE_BLOCKED"),
    UNKNOWN("UNKNOWN");

    val isRevokedOrInvalidSession: Boolean
        get() = this == INVALID_TOKEN || this == SESSION_REVOKED

    /**
     * DEVICE_BLOCKED counts as a restriction here, alongside the three account-level codes.
     */
    val isAccountRestricted: Boolean
        get() = this == ACCOUNT_BLOCKED ||
            this == ACCOUNT_SUSPENDED ||
            this == SUBSCRIPTION_EXPIRED ||
            this == DEVICE_BLOCKED

    companion object {
        fun fromWire(raw: String?, httpStatus: Int): ClientAccessCode {
            // A null raw value becomes an empty string, which matches no wireCode or alias and so
            // reaches the status fallback; " ok " becomes "OK" and matches OK.
            val norm = raw?.trim()?.uppercase().orEmpty()
            entries.find { it.wireCode == norm }?.let { return it }
            // A null alias result equals no entry, so unknown text falls through to the status
            // check.
            entries.find { normalizeLegacyWire(norm) == it }?.let { return it }
            // Tanınmayan kodda HTTP durumuna göre karar verilir.
            return when {
                httpStatus == 200 || httpStatus == 201 -> OK
                httpStatus == 401 -> INVALID_TOKEN
                httpStatus == 403 -> ACCOUNT_BLOCKED
                httpStatus == 409 -> TRIAL_ALREADY_USED
                else -> UNKNOWN
            }
        }

        /**
         * Input arrives already trimmed and uppercased, so every alias here must be written in
         * uppercase.
         */
        private fun normalizeLegacyWire(norm: String): ClientAccessCode? = when (norm) {
            "INVALID_VERIFICATION_CODE", "WRONG_EMAIL_CODE", "EMAIL_CODE_INVALID", "INVALID_OTP" ->
                INVALID_EMAIL_CODE
            "VERIFICATION_CODE_EXPIRED", "EXPIRED_EMAIL_CODE", "OTP_EXPIRED" -> EMAIL_CODE_EXPIRED
            "DUPLICATE_EMAIL", "EMAIL_EXISTS", "EMAIL_IN_USE" -> EMAIL_ALREADY_REGISTERED
            "MAC_ALREADY_REGISTERED", "DEVICE_EXISTS", "DUPLICATE_DEVICE" -> DEVICE_ALREADY_REGISTERED
            "FREE_TRIAL_USED", "FREE_TRIAL_ALREADY_USED", "TRIAL_LIMIT_REACHED", "DEVICE_TRIAL_USED", "DEVICE_TRIAL_EXHAUSTED" ->
                TRIAL_ALREADY_USED
            "MAC_BLOCKED", "DEVICE_BANNED" -> DEVICE_BLOCKED
            else -> null
        }
    }
}
