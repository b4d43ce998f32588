/*
 * Checks SubscriptionExpiryReminderManager as auth state changes drive it: the home banner state,
 * the alarm it schedules, the notification posted by the alarm's broadcast, and the daily
 * dismissal of the banner. The manager reads time from a lambda over now, so a test can move the
 * clock forward.
 */
package com.example.data.panel

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Expiry reminders as the auth state drives them: banner, alarm, notification, dismissal. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionExpiryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var now = System.currentTimeMillis()
    private val day = 86_400_000L
    /**
     * The profile expires one hour short of two days away, which counts as 2 days remaining.
     */
    private val profile = PanelClientProfile(
        activationCode = "12345678",
        status = "active",
        expiresAt = (now + 2 * day - 3_600_000L).toString(),
    )

    @Test
    fun nearExpirySchedulesTheAlarmWhoseBroadcastPostsTheRenewNotification() {
        // This permission is granted so the receiver is allowed to post the notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = SubscriptionExpiryReminderManager(app) { now }
        manager.onAuthStateChanged(ClientAuthState.Active(profile))
        val ui = manager.uiState.value
        assertEquals(2, ui.daysRemaining)
        assertTrue(ui.showHomeBanner && ui.isExpiringSoon && !ui.isUrgentToday)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        val alarm = alarms.single()
        // The single alarm falls between one and two days from now.
        assertTrue(alarm.triggerAtMs in now + day..now + 2 * day)
        val broadcast = shadowOf(alarm.operation).savedIntent
        // The broadcast is delivered twice, yet only one notification results, so a repeat
        // replaces the notification rather than adding another.
        SubscriptionExpiryAlarmReceiver().onReceive(app, broadcast)
        SubscriptionExpiryAlarmReceiver().onReceive(app, broadcast)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("com.example.MainActivity", tap.component?.className)
        assertTrue(tap.getBooleanExtra(SubscriptionExpiryReminderManager.EXTRA_OPEN_RENEW_PLANS, false))
        assertEquals("12345678", tap.getStringExtra(SubscriptionExpiryReminderManager.EXTRA_ACTIVATION_CODE))

        // Signing out cancels the alarm and hides the banner.
        manager.onAuthStateChanged(ClientAuthState.Unauthenticated())
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.isEmpty())
        assertFalse(manager.uiState.value.showHomeBanner)
    }

    @Test
    fun dismissedBannerStaysHiddenUntilTheNextDay() {
        val manager = SubscriptionExpiryReminderManager(app) { now }
        manager.updateForActiveProfile(profile)
        manager.dismissHomeBannerForToday()
        assertFalse(manager.uiState.value.showHomeBanner)

        // A new manager still hides the banner, so the dismissal outlives the instance that
        // recorded it.
        val restarted = SubscriptionExpiryReminderManager(app) { now }
        restarted.updateForActiveProfile(profile)
        assertFalse(restarted.uiState.value.showHomeBanner)

        // Moving the shared clock a day on brings the banner back after refreshDailyVisibility.
        now += day
        restarted.refreshDailyVisibility()
        assertTrue(restarted.uiState.value.showHomeBanner)
    }
}
