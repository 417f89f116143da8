/*
 * Schedules reminders, fires their alarms through Robolectric shadows, and checks what the
 * receiver does for each kind. A daily reminder posts its notification and sets the next alarm one
 * day later. A one-time task posts once and sets nothing. A habit checked for a day posts nothing
 * that day but keeps its next alarm. Each check depends on the order of firings, because every
 * firing of a repeating reminder changes the scheduled alarms.
 */
package com.habit.tracker.daily.goal.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.notification.NotificationScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scheduler = NotificationScheduler(context)
    private val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notificationManager = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** Fires the next alarm as Android would at its time, and returns that time. */
    private fun fireNextAlarm(): Long {
        // The earliest scheduled alarm. The !! fails the test when no alarm is set.
        val alarm = alarmManager.peekNextScheduledAlarm()!!
        alarmManager.fireAlarm(alarm)
        // The broadcast runs on the main looper, so the receiver has finished only after the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle()
        return alarm.triggerAtTime
    }

    /**
     * Adding a calendar day keeps the clock time, even across a daylight-saving change where
     * adding 24 hours would not.
     */
    private fun dayAfter(time: Long) = Calendar.getInstance().apply { timeInMillis = time; add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis

    @Test
    fun aDailyReminderShowsAndSetsItsNextAlarmOneIntervalLater() {
        val id = scheduler.scheduleDaily(1, 0, mutableListOf(1200 to 0), "Water", "Drink a glass", "h1").single()

        val firedAt = fireNextAlarm()

        // The receiver posts under the hash of the string id, so the notification is looked up the
        // same way.
        val notification = notificationManager.getNotification(id.hashCode())
        assertEquals("Water", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Drink a glass", notification.extras.getString(Notification.EXTRA_TEXT))
        // The second alarm is the one the receiver set, exactly one day after the first firing.
        assertEquals(dayAfter(firedAt), fireNextAlarm())
        // Only one alarm is left, so each firing replaces the alarm it fired with the next day's
        // alarm.
        assertEquals(dayAfter(dayAfter(firedAt)), alarmManager.scheduledAlarms.single().triggerAtTime)

        // The rescheduled alarm keeps the original id, so cancelling that id also removes it.
        scheduler.cancelNotifications(listOf(id))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun aOneTimeTaskShowsOnceWithoutRepeating() {
        val date = "20-12-${Calendar.getInstance().get(Calendar.YEAR) + 1}"
        val id = scheduler.scheduleOneTime(mutableListOf(date), 900 to 0, "Dentist", "At nine", "h2").single()

        fireNextAlarm()

        assertEquals("Dentist", notificationManager.getNotification(id.hashCode()).extras.getString(Notification.EXTRA_TITLE))
        // A one-time task is sent with isTask true, so no next alarm is set.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun aCheckedHabitPostsNothingButStillRepeats() {
        val id = scheduler.scheduleDaily(1, 0, mutableListOf(1200 to 0), "Walk", "", "h3").single()
        // The habit is checked on the day of the second firing.
        val secondDay = dayAfter(alarmManager.peekNextScheduledAlarm()!!.triggerAtTime)
        // Saves the habit as checked for the second firing's date only, so the first firing still
        // shows.
        scheduler.parseAndSave(mutableListOf("h3+|+${SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(secondDay)}+|+done"))

        fireNextAlarm()
        assertEquals("Walk", notificationManager.getNotification(id.hashCode()).extras.getString(Notification.EXTRA_TITLE))
        // Clears the first notification, so the check below sees only what the second firing
        // posts.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        fireNextAlarm()

        assertTrue(notificationManager.allNotifications.isEmpty())
        // Even though that day is checked, the next alarm is still set.
        assertEquals(1, alarmManager.scheduledAlarms.size)
    }
}
