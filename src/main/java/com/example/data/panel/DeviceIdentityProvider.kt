/*
 * Builds one device identity per provider instance from the ANDROID_ID setting, a SHA-256 hash of
 * the Widevine DRM unique id, and Build properties. When neither id can be read, it falls back to
 * a random seed kept in SharedPreferences. resolve gathers these signals under a lock and passes
 * them to computeIdentityFromSignals, which has no side effects and returns the id string, a
 * MAC-style address and a fingerprint hash. The result is cached in memory, and its id is copied
 * into preferences, where the seed lookup reads it back on later runs.
 */
package com.example.data.panel

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Produces a stable anonymous device identity.
 *
 * Strategy:
 * - primary signals: ANDROID_ID + Widevine deviceUniqueId hash
 * - fallback: one persisted random seed
 * - final identity: hashed locally to a stable, anonymous device id + MAC-like id
 */
class DeviceIdentityProvider(
    context: Context,
    private val prefs: SharedPreferences,
) {
    private val appContext = context.applicationContext

    /**
     * Volatile so that the read outside the lock at the top of resolve sees an identity stored by
     * another thread.
     */
    @Volatile
    private var cachedIdentity: DeviceIdentity? = null

    fun resolve(): DeviceIdentity {
        cachedIdentity?.let { return it }

        synchronized(this) {
            // This second check inside the lock stops two threads that both missed the cache from
            // each computing an identity and writing preferences.
            cachedIdentity?.let { return it }

            val androidId = readValidAndroidId()
            val drmDeviceId = readWidevineDrmIdHash()
            val deviceModel = resolveDeviceModel()
            // The seed key is only read or created when both ids are missing. In every other case
            // an empty string is passed, and computeIdentityFromSignals then ignores it because
            // hasStrongSignal is true.
            val fallbackSeed = if (androidId == null && drmDeviceId == null) {
                getOrCreateFallbackSeed()
            } else {
                ""
            }

            val hardwareTokens = listOf(
                (Build.MANUFACTURER ?: "").trim(),
                (Build.MODEL ?: "").trim(),
                (Build.DEVICE ?: "").trim(),
                (Build.BOARD ?: "").trim(),
                (Build.HARDWARE ?: "").trim(),
            )

            val identity = computeIdentityFromSignals(
                androidId = androidId,
                drmId = drmDeviceId,
                deviceModel = deviceModel,
                hardwareTokens = hardwareTokens,
                fallbackSeed = fallbackSeed,
            )

            // The write happens only when the stored id differs, so a normal start does no
            // preferences write; apply stores it asynchronously.
            if (prefs.getString(KEY_DEVICE_ID_COMPAT, null) != identity.deviceId) {
                prefs.edit().putString(KEY_DEVICE_ID_COMPAT, identity.deviceId).apply()
            }

            cachedIdentity = identity
            return identity
        }
    }

    private fun readValidAndroidId(): String? {
        // Any exception from the resolver becomes null and then an empty string, which the next
        // check rejects.
        val raw = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()

        if (raw.isBlank()) return null
        if (raw.equals(EMULATOR_LEGACY_ANDROID_ID, ignoreCase = true)) return null
        // Blank values, the legacy constant and all-zero ids such as "0000000000000000" count as
        // no signal. Values that pass are lowercased so that case differences give the same id.
        if (raw.all { it == '0' }) return null
        return raw.lowercase(Locale.ROOT)
    }

    private fun readWidevineDrmIdHash(): String? {
        var drm: MediaDrm? = null
        return try {
            drm = MediaDrm(WIDEVINE_UUID)
            val uniqueId = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // Only the lowercase hex SHA-256 of the DRM id is returned, never the raw bytes. An
            // empty array, or any Throwable such as an unsupported scheme, gives null.
            if (uniqueId.isNotEmpty()) sha256Hex(uniqueId) else null
        } catch (_: Throwable) {
            null
        } finally {
            // This runs even when construction or the property read failed. drm is still null if
            // the constructor threw, and errors from release are swallowed.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    drm?.release()
                } else {
                    @Suppress("DEPRECATION")
                    drm?.release()
                }
            }
        }
    }

    private fun getOrCreateFallbackSeed(): String {
        // The id stored by resolve is reused first. For example, "android-abc" gives seed "abc",
        // so the fallback id stays "android-abc" across runs.
        val previousCompatSeed = prefs.getString(KEY_DEVICE_ID_COMPAT, null)
            ?.removePrefix("android-")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        if (previousCompatSeed != null) {
            prefs.edit().putString(KEY_FALLBACK_SEED, previousCompatSeed).apply()
            return previousCompatSeed
        }

        // Next, a seed saved by an earlier fallback run is reused. Only when none exists is a
        // random UUID created and stored.
        val saved = prefs.getString(KEY_FALLBACK_SEED, null)?.trim()
        if (!saved.isNullOrBlank()) return saved

        val seed = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_FALLBACK_SEED, seed).apply()
        return seed
    }

    companion object {
        private val WIDEVINE_UUID = UUID(-1301668207276963122L, -6645017420763422227L)
        private const val KEY_DEVICE_ID_COMPAT = "client_device_id_v1"
        private const val KEY_FALLBACK_SEED = "client_device_fallback_seed_v1"
        private const val EMULATOR_LEGACY_ANDROID_ID = "9774d56d682e549c"

        /**
         * For example, manufacturer "google" with model "Pixel 7" gives "Google Pixel 7".
         * Manufacturer "samsung" with model "Samsung SM-X" stays as is because the prefix check
         * ignores case. A blank model gives "Android".
         */
        fun resolveDeviceModel(): String {
            val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
            val model = Build.MODEL?.trim().orEmpty()
            if (model.isBlank()) return "Android"
            return if (!manufacturer.isBlank() && !model.startsWith(manufacturer, ignoreCase = true)) {
                "${manufacturer.replaceFirstChar { it.uppercaseChar() }} $model"
            } else {
                model
            }
        }

        internal fun computeIdentityFromSignals(
            androidId: String?,
            drmId: String?,
            deviceModel: String,
            hardwareTokens: List<String>,
            fallbackSeed: String,
        ): DeviceIdentity {
            val normalizedAndroidId = androidId?.trim()?.takeIf { it.isNotBlank() }
            val normalizedDrmId = drmId?.trim()?.takeIf { it.isNotBlank() }
            val hasStrongSignal = normalizedAndroidId != null || normalizedDrmId != null

            // ANDROID_ID wins over the DRM hash. The DRM form keeps 24 of the 64 hex characters,
            // giving "drm-" followed by 24 characters.
            val deviceId = when {
                normalizedAndroidId != null -> "android-$normalizedAndroidId"
                normalizedDrmId != null -> "drm-${normalizedDrmId.take(24)}"
                else -> "android-$fallbackSeed"
            }

            var materialMac = ""
            if (hasStrongSignal) {
                // When either id exists, the MAC input uses only those ids, so it does not depend
                // on the seed. The two prefixes keep the strong-id input and the fallback input
                // different.
                materialMac = "sampleapp-mac-v1|${normalizedDrmId ?: ""}|${normalizedAndroidId ?: ""}"
            } else {
                materialMac = "sampleapp-mac-fb-v1|$fallbackSeed"
            }
            val macHash = sha256Bytes(materialMac.toByteArray(Charsets.UTF_8))
            val macAddress = formatAsUnicastMac(macHash)

            // The five lowercased Build tokens are appended in a fixed order, so a change to any
            // of them changes the fingerprint even when the ids stay the same. The seed is
            // appended only when no id exists.
            val fingerprintMaterial = buildString {
                append("sampleapp-fp-v1")
                append("|")
                append(normalizedDrmId ?: "")
                append("|")
                append(normalizedAndroidId ?: "")
                hardwareTokens.forEach { token ->
                    append("|")
                    append(token.lowercase(Locale.ROOT))
                }
                if (!hasStrongSignal) {
                    append("|")
                    append(fallbackSeed)
                }
            }
            val fingerprintHash = sha256Hex(fingerprintMaterial.toByteArray(Charsets.UTF_8))

            return DeviceIdentity(
                deviceId = deviceId,
                deviceMac = macAddress,
                deviceFingerprint = fingerprintHash,
                drmId = normalizedDrmId,
                androidId = normalizedAndroidId,
                deviceModel = deviceModel,
            )
        }

        /** Emits a unicast, locally-administered MAC string. */
        internal fun formatAsUnicastMac(digestBytes: ByteArray): String {
            // SHA-256 gives 32 bytes, so callers in this class always pass this check.
            require(digestBytes.size >= 6) { "MAC formatting requires at least 6 bytes" }
            val mac = digestBytes.copyOfRange(0, 6)
            // Clears the multicast bit and sets the locally administered bit of the first octet;
            // for example, 0x9D becomes 0x9E.
            mac[0] = (((mac[0].toInt() and 0xFE) or 0x02)).toByte()
            // If the first six digest bytes are all zero, the masking step yields
            // 02:00:00:00:00:00. Only that address gets its last octet replaced with 0x5A.
            if (
                mac[0].toInt() and 0xFF == 0x02 &&
                mac[1].toInt() == 0 &&
                mac[2].toInt() == 0 &&
                mac[3].toInt() == 0 &&
                mac[4].toInt() == 0 &&
                mac[5].toInt() == 0
            ) {
                mac[5] = 0x5A.toByte()
            }
            // Output is six uppercase two-digit hex octets joined by colons, for example
            // "9E:12:00:AB:CD:EF".
            return mac.joinToString(":") { value ->
                String.format(Locale.US, "%02X", value.toInt() and 0xFF)
            }
        }

        private fun sha256Bytes(input: ByteArray): ByteArray {
            return MessageDigest.getInstance("SHA-256").digest(input)
        }

        /**
         * Gives 64 lowercase hex characters; Locale.US keeps the digits ASCII.
         */
        private fun sha256Hex(input: ByteArray): String {
            return sha256Bytes(input).joinToString(separator = "") { byte ->
                String.format(Locale.US, "%02x", byte.toInt() and 0xFF)
            }
        }
    }
}
