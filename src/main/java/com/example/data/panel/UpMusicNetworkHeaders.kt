/*
 * Adds panel credentials to outgoing OkHttp requests. The interceptor first requires HTTPS and the
 * panel host, then asks shouldAttachApiHeaders, which requires the /api/apk/v1/ prefix and
 * excludes anything isDirectMediaOrDownloadPath accepts. Headers already on a request are never
 * overwritten. The providers are called on each matching request, so their current values are
 * used.
 */
package com.example.data.panel

import okhttp3.Interceptor

/**
 * Interceptor hacia el host del panel.
 *
 * Solo las peticiones HTTPS al host del panel bajo /api/apk/v1/ reciben API key, ID de dispositivo y Bearer,
 * salvo las rutas de [isDirectMediaOrDownloadPath].
 */
object UpMusicNetworkHeaders {
    const val HEADER_APK_KEY = "X-UpMusic-APK-Key"
    const val HEADER_DEVICE_ID = "X-UpMusic-Device-ID"
    const val HEADER_AUTHORIZATION = "Authorization"

    /** Medios en vivo: /live-radios/{id} sin prefijo /api/apk/v1/, pero el host es el del panel. */
    private val LIVE_RADIO_DIRECT_MEDIA_REGEX = Regex(
        """/live-radios/[^/]+/(listen(\.[^/]+)?|seg)(/|$)""",
    )

    /**
     * The prefix is optional, so both "/download" and "/api/apk/v1/download/5" match, while
     * "/downloads" does not.
     */
    private val DIRECT_DOWNLOAD_REGEX = Regex("""^(/api/apk/v1)?/download(/|$)""")

    fun isDirectMediaOrDownloadPath(encodedPath: String): Boolean {
        // Lowercasing makes every check case-insensitive, so "/Live-Radios/7/Listen.mp3" still
        // counts as media.
        val p = encodedPath.trim().lowercase()
        if (p.isBlank()) return false
        if (p.contains("/stream/telegram/")) return true
        // Matches paths such as "/live-radios/7/listen", "/live-radios/7/listen.mp3" or
        // "/live-radios/7/seg/1".
        if (LIVE_RADIO_DIRECT_MEDIA_REGEX.containsMatchIn(p)) return true
        if (DIRECT_DOWNLOAD_REGEX.containsMatchIn(p)) return true
        if (p.endsWith(".apk")) return true
        return false
    }

    fun shouldAttachApiHeaders(encodedPath: String): Boolean {
        val p = encodedPath.trim().lowercase()
        // "/api/apk/v1/download/5" passes this prefix check but is rejected on the next line as a
        // download.
        if (!p.startsWith("/api/apk/v1/")) return false
        if (isDirectMediaOrDownloadPath(p)) return false
        return true
    }

    fun createInterceptor(
        panelHost: String,
        apkKeyProvider: () -> String,
        bearerTokenProvider: () -> String?,
        deviceIdProvider: () -> String?,
    ): Interceptor =
        Interceptor { chain ->
            val original = chain.request()
            val u = original.url
            // Plain http or any other host goes through unchanged, with no key or token added.
            val sameHost =
                u.scheme.equals("https", ignoreCase = true) &&
                    u.host.equals(panelHost, ignoreCase = true)
            val path = u.encodedPath
            val builder = original.newBuilder()
            if (sameHost && shouldAttachApiHeaders(path)) {
                val apkKey = apkKeyProvider().trim()
                if (apkKey.isNotEmpty() && original.header(HEADER_APK_KEY).isNullOrBlank()) {
                    builder.header(HEADER_APK_KEY, apkKey)
                }
                val existingDeviceId = original.header(HEADER_DEVICE_ID).orEmpty()
                if (existingDeviceId.isBlank()) {
                    val deviceId = deviceIdProvider()?.trim().orEmpty()
                    if (deviceId.isNotEmpty()) {
                        builder.header(HEADER_DEVICE_ID, deviceId)
                    }
                }
                // An explicit Authorization header wins; otherwise a non-blank token is sent as
                // "Bearer <token>".
                if (original.header(HEADER_AUTHORIZATION).isNullOrBlank()) {
                    val token = bearerTokenProvider()?.trim().orEmpty()
                    if (token.isNotEmpty()) {
                        builder.header(HEADER_AUTHORIZATION, "Bearer $token")
                    }
                }
            }
            chain.proceed(builder.build())
        }
}
