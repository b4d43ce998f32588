/*
 * Turns one expiry reminder broadcast into a single eligibility check by the reminder manager.
 */
package com.example.data.panel

/**
 * 轻量提醒接收器。
 *
 * 收到到期提醒广播后，读取里程碑、周期签名与激活码，交给提醒管理器决定是否发出通知。
 */
class SubscriptionExpiryAlarmReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: android.content.Context, intent: android.content.Intent?) {
        // A null intent or any other action stops here.
        if (intent?.action != "com.example.action.SHOW_EXPIRY_REMINDER") return
        // A missing milestone or cycle signature drops the broadcast silently.
        val milestone = intent.getStringExtra("milestone") ?: return
        val cycleSignature = intent.getStringExtra("cycle_signature") ?: return
        // The activation code is optional; when it is absent an empty string is passed on.
        val activationCode = intent.getStringExtra("com.example.extra.ACTIVATION_CODE").orEmpty()
        SubscriptionExpiryReminderManager.postGentleNotificationIfEligible(
            context,
            milestone,
            cycleSignature,
            activationCode
        )
    }
}
