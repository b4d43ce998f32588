/*
 * Pins the pure rules the panel code rests on: which remote URLs are accepted and how they are
 * rewritten, and numeric version comparison. It also covers how wire codes and HTTP status map to
 * ClientAccessCode, how many days are left before expiry, and when reminder alarms fire. Only
 * SubscriptionExpiryReminderManager needs the Robolectric application; the other checks are static
 * calls.
 */
package com.example.data.panel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** The rules the panel jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PanelRulesTest {
    @Test
    fun remoteUrlsMustBeHttpsOnPublicHosts() {
        // Relative paths are trimmed and resolved to HTTPS on the panel host. Non-ASCII characters
        // are percent-encoded as UTF-8, so ú becomes %C3%BA.
        assertEquals("https://panel.example/uploads/a.jpg", PanelJsonParser.sanitizeRemoteUrl(" uploads/a.jpg "))
        assertEquals("https://panel.example/x.png", PanelJsonParser.sanitizeRemoteUrl("/x.png"))
        assertEquals("https://cdn.example/m%C3%BAsica.mp3", PanelJsonParser.sanitizeRemoteUrl("https://cdn.example/música.mp3"))
        // All of these are refused: plain http, a bare relative path, localhost, loopback, private
        // IPv4 ranges, link-local and unique-local IPv6, .local names and the empty string.
        listOf(
            "http://cdn.example/a.mp3", "cdn/x.png", "https://localhost/a", "https://127.0.0.1/a",
            "https://192.168.0.4/a", "https://172.20.1.1/a", "https://[fe80::1]/a", "https://[fd00::1]/a", "https://box.local/a", "",
        ).forEach { assertNull(it, PanelJsonParser.sanitizeRemoteUrl(it)) }
        assertEquals("https://fdn.example/a.mp3", PanelJsonParser.sanitizeRemoteUrl("https://fdn.example/a.mp3"))
        assertFalse(PanelJsonParser.isBlockedHost("172.32.0.1"))
    }

    @Test
    fun versionsCompareNumericallyBySegment() {
        assertTrue(PanelJsonParser.isVersionOlder("2.4.3", "2.5.0"))
        // Segments compare as numbers, so 2 is less than 10. 2.0 equals 2, so it is not older, and
        // neither is a version with no numeric part.
        assertTrue(PanelJsonParser.isVersionOlder("1.2.10", "1.10"))
        assertFalse(PanelJsonParser.isVersionOlder("2.0", "2"))
        assertFalse(PanelJsonParser.isVersionOlder("2.10.0", "2.9.9"))
        assertFalse(PanelJsonParser.isVersionOlder("beta", "2.0"))
    }

    @Test
    fun accessCodesMapFromWireAliasesAndStatus() {
        assertEquals(ClientAccessCode.SUBSCRIPTION_EXPIRED, ClientAccessCode.fromWire(" subscription_expired ", 200))
        assertEquals(ClientAccessCode.INVALID_EMAIL_CODE, ClientAccessCode.fromWire("invalid_otp", 400))
        assertEquals(ClientAccessCode.TRIAL_ALREADY_USED, ClientAccessCode.fromWire("device_trial_exhausted", 400))
        assertEquals(ClientAccessCode.DEVICE_BLOCKED, ClientAccessCode.fromWire("MAC_BLOCKED", 200))
        // When the code is not recognized, the HTTP status decides.
        assertEquals(
            listOf(ClientAccessCode.OK, ClientAccessCode.INVALID_TOKEN, ClientAccessCode.ACCOUNT_BLOCKED, ClientAccessCode.TRIAL_ALREADY_USED, ClientAccessCode.UNKNOWN),
            listOf(201, 401, 403, 409, 500).map { ClientAccessCode.fromWire("whatever", it) },
        )
        assertTrue(ClientAccessCode.DEVICE_BLOCKED.isAccountRestricted && !ClientAccessCode.INVALID_TOKEN.isAccountRestricted)
        // A restrictive code overrides allowed true in the body.
        val refused = PanelClientParser.parseClientResponse(200, """{"allowed":true,"token":"t","code":"ACCOUNT_SUSPENDED"}""")
        assertFalse(refused.allowed)
        assertEquals(ClientAccessCode.ACCOUNT_SUSPENDED, refused.code)
    }

    @Test
    fun expiryDaysRoundUpAndRemindersFallInTheMorningBeforeExpiry() {
        val now = 1_000_000_000_000L
        val hour = 3_600_000L
        // 36 hours is 1.5 days, rounded up to 2. A single millisecond left still counts as 1, a
        // past time gives 0, and a non-number gives null.
        assertEquals(2, PanelClientParser.computeDaysRemaining((now + 36 * hour).toString(), now))
        assertEquals(1, PanelClientParser.computeDaysRemaining((now + 1).toString(), now))
        assertEquals(0, PanelClientParser.computeDaysRemaining((now - hour).toString(), now))
        assertNull(PanelClientParser.computeDaysRemaining("soon", now))
        assertTrue(PanelClientParser.isExpiredLocally("2001-09-08", now))
        assertFalse(PanelClientParser.isExpiredLocally(null, now))
        assertEquals("31/12/2030", PanelClientParser.formatExpirationDateBr("2030-12-31T12:00:00Z"))

        val manager = SubscriptionExpiryReminderManager(RuntimeEnvironment.getApplication())
        // Returns local time on the day dayOffset days after now, at exactly h:m.
        fun at(dayOffset: Int, h: Int, m: Int) = Calendar.getInstance().apply {
            timeInMillis = now; add(Calendar.DAY_OF_YEAR, dayOffset)
            set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val expiresAt = at(10, 8, 0)
        val schedule = manager.computeReminderTriggers(expiresAt, now)
        // For expiry at 08:00 on day 10, the three-day reminder fires at 10:00 on day 7. The
        // expiry-day reminder fires two hours before expiry, at 06:00.
        assertEquals(at(7, 10, 0), schedule.threeDayTriggerMs)
        assertEquals(expiresAt - 2 * hour, schedule.expiryDayTriggerMs)
        // Once that moment is a minute past, no expiry-day trigger is returned.
        assertNull(manager.computeReminderTriggers(expiresAt, expiresAt - 2 * hour - 60_000).expiryDayTriggerMs)
    }
}
