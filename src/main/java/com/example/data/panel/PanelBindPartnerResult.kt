/*
 * Holds a partner bind outcome: status, owner type, message and optional client.
 */
package com.example.data.panel

data class PanelBindPartnerResult(
    val status: String = "",
    val ownerType: String = "",
    val message: String = "",
    val client: PanelClientProfile? = null
) {
    /**
     * True for status bound, ok or success in any letter case, or whenever client is set.
     */
    val success: Boolean
        get() = status.equals("bound", ignoreCase = true) ||
            status.equals("ok", ignoreCase = true) ||
            status.equals("success", ignoreCase = true) ||
            client != null
}
