/*
 * Holds one live radio station's data and derives its display labels and an ordered list of stream
 * URLs to try. Each computed property is rebuilt from the constructor values on every read, so
 * nothing is cached or shared.
 */
package com.example.data.panel

data class PanelLiveRadioItem(
    val id: String,
    val name: String,
    val genre: String = "",
    val city: String = "",
    val state: String = "",
    val frequency: String = "",
    val description: String = "",
    val coverUrl: String? = null,
    val streamUrl: String,
    val directStreamUrl: String? = null,
    val proxyStreamUrl: String? = null,
    val hlsStreamUrl: String? = null,
    val backupStreamUrl: String? = null,
    val status: String = "online",
    val proxyMode: String = "auto",
    val usesHttpsProxy: Boolean = true,
    val isLive: Boolean = true,
    val isHls: Boolean = false,
    val featured: Boolean = false,
    val plays: Long = 0,
    val updatedAt: String? = null
) {
    /**
     * Any status except "offline" in any letter case counts as online, including blank or unknown
     * values.
     */
    val isOnline: Boolean get() = !status.equals("offline", ignoreCase = true)

    /**
     * For example, city " Recife " and state "" give "Recife", with no dangling comma.
     */
    val locationLabel: String
        get() = listOf(city.trim(), state.trim())
            .filter { it.isNotBlank() }
            .joinToString(", ")

    val subtitleLabel: String
        get() {
            val place = locationLabel
            val genreText = genre.trim()
            // Genre is only shown when frequency or location is missing
            return listOf(frequency.trim(), place, if (frequency.isNotBlank() && place.isNotBlank()) "" else genreText)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" • ")
                .ifBlank { description.trim().ifBlank { "Rádio Ao Vivo" } }
        }

    // HTTPS-only stream candidates in failover order, without duplicates
    fun orderedFailoverUrls(): List<String> {
        // The order is streamUrl, then proxy, HLS and backup; directStreamUrl is never included.
        // The list is empty when no URL starts with https, and distinct keeps the first copy of a
        // repeated URL.
        return listOfNotNull(
            streamUrl.trim().takeIf { it.startsWith("https://", ignoreCase = true) },
            proxyStreamUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) },
            hlsStreamUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) },
            backupStreamUrl?.trim()?.takeIf { it.startsWith("https://", ignoreCase = true) }
        ).distinct()
    }
}
