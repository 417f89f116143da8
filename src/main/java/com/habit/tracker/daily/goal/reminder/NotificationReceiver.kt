/*
 * Reads the reminder's extras from the alarm intent and looks the habit up in the JSON list the
 * scheduler keeps in SharedPreferences. It builds a high-importance notification, keyed by the
 * hash of the string id, and then hands the same intent back to the scheduler for the next
 * occurrence.
 */
package com.habit.tracker.daily.goal.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import app.notification.CheckedModel
import app.notification.NotificationScheduler
import com.google.gson.Gson

/**
 * Started by the alarms of NotificationScheduler. Shows the reminder unless its habit is already
 * checked for that date, and sets the next alarm of a repeating reminder under the same id.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a notificationId the intent is dropped whole: nothing is shown and nothing is
        // rescheduled.
        val notificationId = intent.getStringExtra("notificationId") ?: return
        if (!isChecked(context, intent.getStringExtra("habitID"), intent.getStringExtra("habitDate"))) {
            // The notification id is the string id's hashCode, so each firing of a repeating
            // reminder replaces its own earlier notification instead of stacking a new one.
            showNotification(context, notificationId.hashCode(), intent)
        }
        // The default is true, so an intent without isTask never repeats. Rescheduling does not
        // depend on the check above, so a checked day skips only that notification and the series
        // goes on.
        if (!intent.getBooleanExtra("isTask", true)) {
            NotificationScheduler(context).scheduleNext(notificationId, intent)
        }
    }

    private fun isChecked(context: Context, habitID: String?, habitDate: String?): Boolean {
        // When no list has been saved, nothing counts as checked and the reminder is shown.
        val json = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            .getString("CheckedModelList", null) ?: return false
        // A match needs the same id and exactly the same date string, so the scheduler and the
        // saved list must both use dd-MM-yyyy.
        return Gson().fromJson(json, Array<CheckedModel>::class.java)
            .any { it.habitID == habitID && it.habitDate == habitDate }
    }

    private fun showNotification(context: Context, id: Int, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a notification needs a channel. Creating a channel that already exists does
        // not reset it, so this runs on every firing.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH)
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // Auto-cancel removes the notification when the user taps it.
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("desc"))
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }

    companion object {
        /**
         * The channel id stays fixed, because the user's settings for the channel are tied to it.
         */
        private const val CHANNEL_ID = "habit_reminders"
    }
}
