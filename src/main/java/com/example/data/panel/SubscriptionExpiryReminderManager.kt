/*
 * Drives the premium-expiry reminders from the client's auth state. An active profile becomes a
 * banner state published through uiState, plus up to two inexact alarms: one three days before
 * expiry and one on the expiry day. A cycle signature, built from the activation code (or id) and
 * the expiry string, ties the persisted dismissal and sent markers to one subscription period, and
 * a new signature wipes them. At fire time postGentleNotificationIfEligible re-checks those
 * markers and records a milestone as sent only after posting succeeds.
 */
package com.example.data.panel

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.example.MainActivity
import com.example.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orchestrates the premium expiry experience: home banner + gentle daytime notifications.
 */
class SubscriptionExpiryReminderManager(
    private val context: Context,
    private val clockMs: () -> Long = { System.currentTimeMillis() }
) {
    private val appContext = context.applicationContext

    // Same preferences file the companion functions open by PREFS_NAME, so values written here are
    // what the alarm-time eligibility check reads.
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Holds the default state until the first Active profile arrives and returns to it whenever
    // state is cleared.
    private val _uiState = MutableStateFlow(SubscriptionExpiryUiState())
    val uiState: StateFlow<SubscriptionExpiryUiState> = _uiState.asStateFlow()

    // Last profile handed to updateForActiveProfile, read by refreshDailyVisibility and
    // dismissHomeBannerForToday; null before any Active state and after clearAndCancel.
    @Volatile
    private var lastActiveProfile: PanelClientProfile? = null

    fun onAuthStateChanged(authState: ClientAuthState) {
        // Checking is ignored so a transient re-check neither hides the banner nor cancels
        // scheduled alarms.
        when (authState) {
            is ClientAuthState.Active -> updateForActiveProfile(authState.client)
            is ClientAuthState.Unauthenticated,
            is ClientAuthState.Restricted -> clearAndCancel()
            is ClientAuthState.Checking -> Unit
        }
    }

    fun updateForActiveProfile(profile: PanelClientProfile) {
        lastActiveProfile = profile
        val nowMs = clockMs()
        // May be null when the expiry string cannot be parsed; the banner is still built from the
        // day count, but scheduleGentleNotifications then schedules nothing.
        val expiresAtMs = PanelClientParser.parseIsoToEpochMs(profile.expiresAt)
        // A server-supplied day count wins; the parser only computes one when the profile lacks
        // it.
        val daysRemaining = (profile.daysRemaining
            ?: PanelClientParser.computeDaysRemaining(profile.expiresAt))
        // Without any day count there is nothing to show, so UI, alarms and visible notifications
        // are all reset.
        if (daysRemaining == null) {
            _uiState.value = SubscriptionExpiryUiState()
            cancelScheduledAlarms()
            cancelDisplayedNotifications()
            return
        }

        // A past expiry is clamped, e.g. -2 becomes 0, so an already lapsed plan counts as both
        // expiring soon and expired today.
        val safeDays = daysRemaining.coerceAtLeast(0)
        val cycleSignature = buildCycleSignature(profile)
        val storedCycle = prefs.getString(KEY_ACTIVE_CYCLE, null)
        // Only a different stored cycle triggers the wipe; on first run nothing is stored and
        // nothing is cleared. Because apply updates the in-memory map at once, the dismissal check
        // and scheduling below already see a fresh period, with the banner undismissed and both
        // milestones unsent.
        if (storedCycle != null && storedCycle != cycleSignature) {
            prefs.edit()
                .remove(KEY_SENT_3D_CYCLE)
                .remove(KEY_SENT_TODAY_CYCLE)
                .remove(KEY_DISMISSED_DAY)
                .remove(KEY_DISMISSED_CYCLE)
                .apply()
            cancelDisplayedNotifications()
        }

        val expirationLabel = PanelClientParser.formatExpirationDateBr(profile.expiresAt)
        // With EXPIRY_WARNING_DAYS at 3, 3 days left counts as soon and 4 does not, in which case
        // any reminder still showing is removed.
        val isExpiringSoon = safeDays <= EXPIRY_WARNING_DAYS
        val isExpiredToday = safeDays == 0
        if (!isExpiringSoon) {
            cancelDisplayedNotifications()
        }

        val dismissedToday = isBannerDismissedToday(cycleSignature, nowMs)
        // Arguments are positional; the banner-visibility one combines expiring soon with not
        // dismissed today, while the next one repeats the bare expiring-soon flag.
        _uiState.value = SubscriptionExpiryUiState(
            safeDays,
            expirationLabel,
            isExpiringSoon,
            isExpiredToday,
            isExpiringSoon && !dismissedToday,
            isExpiringSoon,
            profile.activationCode
        )

        // Persisted before scheduling so that a fired alarm finds this signature as the active
        // cycle.
        persistActiveCycleMetadata(cycleSignature, profile.activationCode, expiresAtMs)
        scheduleGentleNotifications(cycleSignature, profile.activationCode, expiresAtMs, nowMs)
    }

    // Re-evaluates only the banner flag, e.g. after the local date changes: a dismissal is keyed
    // to a date, so once the day rolls over it no longer matches and the banner returns. Emits
    // only when the flag actually changes.
    fun refreshDailyVisibility() {
        val profile = lastActiveProfile ?: return
        val current = _uiState.value
        if (!current.isExpiringSoon) return
        val dismissedToday = isBannerDismissedToday(buildCycleSignature(profile), clockMs())
        if (current.showHomeBanner != dismissedToday.not()) {
            _uiState.value = current.copy(showHomeBanner = !dismissedToday)
        }
    }

    fun dismissHomeBannerForToday() {
        // With no profile in memory the persisted active cycle is used instead, and with neither
        // nothing is recorded.
        val profile = lastActiveProfile ?: run {
            val cycle = prefs.getString(KEY_ACTIVE_CYCLE, null) ?: return
            val todayKey = formatLocalDateKey(clockMs())
            prefs.edit()
                .putString(KEY_DISMISSED_DAY, todayKey)
                .putString(KEY_DISMISSED_CYCLE, cycle)
                .apply()
            val existing = _uiState.value
            if (existing.showHomeBanner) {
                _uiState.value = existing.copy(showHomeBanner = false)
            }
            return
        }
        // The dismissal holds only for today's local date and this cycle; refreshDailyVisibility
        // and later updates read it back through isBannerDismissedToday.
        val cycleSignature = buildCycleSignature(profile)
        val todayKey = formatLocalDateKey(clockMs())
        prefs.edit()
            .putString(KEY_DISMISSED_DAY, todayKey)
            .putString(KEY_DISMISSED_CYCLE, cycleSignature)
            .apply()
        val existing = _uiState.value
        if (existing.showHomeBanner) {
            _uiState.value = existing.copy(showHomeBanner = false)
        }
    }

    // Removing the active cycle makes any broadcast still arriving fail the eligibility check.
    // Sent and dismissed markers stay, but they only apply to a matching signature.
    fun clearAndCancel() {
        lastActiveProfile = null
        _uiState.value = SubscriptionExpiryUiState()
        prefs.edit()
            .remove(KEY_ACTIVE_CYCLE)
            .remove(KEY_ACTIVE_CODE)
            .remove(KEY_ACTIVE_EXPIRES_MS)
            .apply()
        cancelScheduledAlarms()
        cancelDisplayedNotifications()
    }

    private fun scheduleGentleNotifications(
        cycleSignature: String,
        activationCode: String,
        expiresAtMs: Long?,
        nowMs: Long
    ) {
        // Existing alarms are always cancelled first, so each call replaces the schedule; an
        // unknown or past expiry leaves none.
        cancelScheduledAlarms()
        if (expiresAtMs == null || expiresAtMs <= nowMs) return

        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val reminderSchedule = computeReminderTriggers(expiresAtMs, nowMs)

        // A milestone already recorded as sent for this signature is not rescheduled.
        if (prefs.getString(KEY_SENT_3D_CYCLE, null) != cycleSignature &&
            reminderSchedule.threeDayTriggerMs != null
        ) {
            scheduleInexactAlarm(
                alarmManager,
                reminderSchedule.threeDayTriggerMs,
                MILESTONE_THREE_DAYS,
                cycleSignature,
                activationCode
            )
        }
        if (prefs.getString(KEY_SENT_TODAY_CYCLE, null) != cycleSignature &&
            reminderSchedule.expiryDayTriggerMs != null
        ) {
            scheduleInexactAlarm(
                alarmManager,
                reminderSchedule.expiryDayTriggerMs,
                MILESTONE_EXPIRY_DAY,
                cycleSignature,
                activationCode
            )
        }
    }

    // Worked example with expiry at 08:00 local on day D. The 3-day slot is 10:00 on D-3, before
    // expiry, so it is kept. The expiry-day slot of 09:30 on D is not before 08:00, so it falls
    // back to 06:00 on D. Daylight-saving shifts can move the D-3 base by an hour.
    internal fun computeReminderTriggers(expiresAtMs: Long, nowMs: Long): ReminderSchedule {
        val threeDayBefore = expiresAtMs - EXPIRY_WARNING_DAYS * MILLIS_PER_DAY
        var threeDayTrigger = computeMorningTriggerMs(threeDayBefore, 10, 0, expiresAtMs)
        var expiryDayTrigger = computeMorningTriggerMs(expiresAtMs, 9, 30, expiresAtMs)

        // Triggers within five minutes of now are dropped, not fired late: at 05:58 on day D the
        // 06:00 fallback is discarded.
        if (threeDayTrigger != null && threeDayTrigger <= nowMs + MIN_LEAD_MS) {
            threeDayTrigger = null
        }
        if (expiryDayTrigger != null && expiryDayTrigger <= nowMs + MIN_LEAD_MS) {
            expiryDayTrigger = null
        }
        return ReminderSchedule(threeDayTriggerMs = threeDayTrigger, expiryDayTriggerMs = expiryDayTrigger)
    }

    internal data class ReminderSchedule(
        val threeDayTriggerMs: Long?,
        val expiryDayTriggerMs: Long?
    )

    // Keeps the local calendar day of targetEpochMs and sets its clock time in the default time
    // zone. A slot on or after the ceiling is replaced by the ceiling minus two hours, and a
    // non-positive result yields null.
    private fun computeMorningTriggerMs(
        targetEpochMs: Long,
        hourOfDay: Int,
        minute: Int,
        expiryCeilingMs: Long
    ): Long? {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = targetEpochMs
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val trigger = calendar.timeInMillis
        if (trigger < expiryCeilingMs) return trigger
        // The morning slot falls on or after expiry; fall back to two hours before it.
        val fallback = expiryCeilingMs - TWO_HOURS_MS
        return if (fallback > 0L) fallback else null
    }

    private fun scheduleInexactAlarm(
        alarmManager: AlarmManager,
        triggerAtMs: Long,
        milestone: String,
        cycleSignature: String,
        activationCode: String
    ) {
        val pendingIntent = buildAlarmPendingIntent(
            context = appContext,
            milestone = milestone,
            cycleSignature = cycleSignature,
            activationCode = activationCode
        )
        // Any exception from AlarmManager is swallowed, leaving that milestone unscheduled.
        // setAndAllowWhileIdle may deliver late but can fire during idle.
        runCatching {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pendingIntent)
        }
    }

    private fun cancelScheduledAlarms() {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // PendingIntent matching ignores extras, so empty extras with the same action, receiver
        // and request code still resolve to the intents scheduled earlier. Both the alarm and the
        // PendingIntent itself are cancelled.
        listOf(MILESTONE_THREE_DAYS, MILESTONE_EXPIRY_DAY).forEach { milestone ->
            val pendingIntent = SubscriptionExpiryReminderManager.buildAlarmPendingIntent(
                context = appContext,
                milestone = milestone,
                cycleSignature = "",
                activationCode = ""
            )
            runCatching {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }
    }

    // Notification IDs are fixed per milestone, so these two calls remove whatever reminder is
    // showing.
    private fun cancelDisplayedNotifications() {
        runCatching {
            NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID_3D)
            NotificationManagerCompat.from(appContext).cancel(NOTIFICATION_ID_TODAY)
        }
    }

    private fun persistActiveCycleMetadata(cycleSignature: String, activationCode: String, expiresAtMs: Long?) {
        prefs.edit().apply {
            putString(KEY_ACTIVE_CYCLE, cycleSignature)
            putString(KEY_ACTIVE_CODE, activationCode)
            // An unknown expiry removes the stored value rather than leaving an older one behind.
            if (expiresAtMs != null) {
                putLong(KEY_ACTIVE_EXPIRES_MS, expiresAtMs)
            } else {
                remove(KEY_ACTIVE_EXPIRES_MS)
            }
        }.apply()
    }

    // Both the date and the cycle must match, so a dismissal from another day or an earlier cycle
    // does not hide the banner.
    private fun isBannerDismissedToday(cycleSignature: String, nowMs: Long): Boolean {
        val dismissedDay = prefs.getString(KEY_DISMISSED_DAY, null) ?: return false
        val dismissedCycle = prefs.getString(KEY_DISMISSED_CYCLE, null) ?: return false
        if (dismissedCycle != cycleSignature) return false
        return dismissedDay == formatLocalDateKey(nowMs)
    }

    // A blank activation code falls back to the profile id; a code of " ABC " with a null expiry
    // gives "ABC|". Any change to either part starts a new cycle.
    private fun buildCycleSignature(profile: PanelClientProfile): String {
        val code = profile.activationCode.takeIf { it.isNotBlank() } ?: profile.id
        val expires = profile.expiresAt?.trim().orEmpty()
        return "${code.trim()}|$expires"
    }

    // Uses the device's default time zone, so the key follows the user's local midnight; Locale.US
    // keeps the digits ASCII.
    private fun formatLocalDateKey(epochMs: Long): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return formatter.format(Date(epochMs))
    }

    companion object {
        const val PREFS_NAME = "upmusic_expiry_reminders"

        private const val MILLIS_PER_DAY = 86_400_000L
        private const val TWO_HOURS_MS = 2 * 3_600_000L
        /**
         * Minimum lead between now and a trigger, in milliseconds (five minutes).
         */
        private const val MIN_LEAD_MS = 5 * 60 * 1000L

        const val KEY_ACTIVE_CYCLE = "active_cycle"
        const val KEY_ACTIVE_CODE = "active_code"
        const val KEY_ACTIVE_EXPIRES_MS = "active_expires_ms"
        const val KEY_SENT_3D_CYCLE = "sent_3d_cycle"
        const val KEY_SENT_TODAY_CYCLE = "sent_today_cycle"
        const val KEY_DISMISSED_DAY = "dismissed_day"
        const val KEY_DISMISSED_CYCLE = "dismissed_cycle"

        const val MILESTONE_THREE_DAYS = "3d"
        const val MILESTONE_EXPIRY_DAY = "today"

        const val ACTION_SHOW_EXPIRY_REMINDER = "com.example.action.SHOW_EXPIRY_REMINDER"
        const val EXTRA_MILESTONE = "milestone"
        const val EXTRA_CYCLE_SIGNATURE = "cycle_signature"
        const val EXTRA_ACTIVATION_CODE = "com.example.extra.ACTIVATION_CODE"

        /**
         * Also the offset for the first reminder and the number passed into the 3-day notification
         * body.
         */
        const val EXPIRY_WARNING_DAYS = 3
        const val NOTIFICATION_CHANNEL_ID = "upmusic_subscription_reminders"
        const val NOTIFICATION_ID_3D = 4201
        const val NOTIFICATION_ID_TODAY = 4202
        /**
         * Request codes keep the two milestones' alarm PendingIntents separate.
         */
        private const val REQUEST_CODE_3D = 4201
        private const val REQUEST_CODE_TODAY = 4202
        private const val REQUEST_CODE_CONTENT_BASE = 4210

        /**
         * Asks MainActivity to open the renew plans screen.
         */
        const val EXTRA_OPEN_RENEW_PLANS = "com.example.extra.OPEN_RENEW_PLANS"

        /**
         * Any milestone other than the expiry day maps to the 3-day request code.
         * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the latest
         * signature and code are delivered.
         */
        internal fun buildAlarmPendingIntent(
            context: Context,
            milestone: String,
            cycleSignature: String,
            activationCode: String
        ): PendingIntent {
            val intent = Intent(context, SubscriptionExpiryAlarmReceiver::class.java).apply {
                action = ACTION_SHOW_EXPIRY_REMINDER
                putExtra(EXTRA_MILESTONE, milestone)
                putExtra(EXTRA_CYCLE_SIGNATURE, cycleSignature)
                putExtra(EXTRA_ACTIVATION_CODE, activationCode)
            }
            val requestCode = if (milestone == MILESTONE_EXPIRY_DAY) REQUEST_CODE_TODAY else REQUEST_CODE_3D
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Returns true only when a notification was posted and its milestone recorded as sent.
         * Every false return leaves the sent marker untouched.
         */
        internal fun postGentleNotificationIfEligible(
            context: Context,
            milestone: String,
            cycleSignature: String,
            activationCode: String
        ): Boolean {
            val appCtx = context.applicationContext
            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val activeCycle = prefs.getString(KEY_ACTIVE_CYCLE, null) ?: return false
            // A broadcast scheduled for an earlier or cleared cycle no longer matches the active
            // signature and is dropped.
            if (activeCycle.isBlank() || activeCycle != cycleSignature) return false
            val sentKey = if (milestone == MILESTONE_EXPIRY_DAY) KEY_SENT_TODAY_CYCLE else KEY_SENT_3D_CYCLE
            if (prefs.getString(sentKey, null) == cycleSignature) return false

            // On Android 13 and later, posting needs the runtime notification permission; without
            // it nothing is recorded, so a later call can still post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(appCtx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }

            ensureNotificationChannel(appCtx)

            val isToday = milestone == MILESTONE_EXPIRY_DAY
            val title = appCtx.getString(
                if (isToday) R.string.expiry_notif_today_title else R.string.expiry_notif_3d_title
            )
            val body = if (isToday) {
                appCtx.getString(R.string.expiry_notif_today_body)
            } else {
                appCtx.getString(R.string.expiry_notif_3d_body, EXPIRY_WARNING_DAYS)
            }

            val contentIntent = Intent(appCtx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_OPEN_RENEW_PLANS, true)
                if (activationCode.isNotBlank()) {
                    putExtra(EXTRA_ACTIVATION_CODE, activationCode)
                }
            }
            // Offsetting the request code by milestone keeps the two content PendingIntents from
            // overwriting each other's extras.
            val contentPending = PendingIntent.getActivity(
                appCtx,
                REQUEST_CODE_CONTENT_BASE + if (isToday) 1 else 0,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The same content PendingIntent serves both the tap and the renew action button.
            val notification = NotificationCompat.Builder(appCtx, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_widget_music_note)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setColor(0xFF2E7CF6.toInt())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPending)
                .addAction(
                    0,
                    appCtx.getString(R.string.expiry_notif_action_renew),
                    contentPending
                )
                .build()

            val notificationId = if (isToday) NOTIFICATION_ID_TODAY else NOTIFICATION_ID_3D
            // The sent marker is written only if notify did not throw, so a failed post leaves the
            // milestone eligible.
            return runCatching {
                NotificationManagerCompat.from(appCtx).notify(notificationId, notification)
            }.onSuccess {
                prefs.edit().putString(sentKey, cycleSignature).apply()
            }.isSuccess
        }

        /**
         * Channels exist only from Android O. An existing channel is returned early, so its
         * user-adjusted settings are never overwritten.
         */
        private fun ensureNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.expiry_notif_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.expiry_notif_channel_desc)
                enableVibration(false)
            }
            manager.createNotificationChannel(channel)
        }
    }
}
