/*
 * Schedules daily, weekly, monthly and one-time reminders, saves a checked entry, and cancels some
 * ids. It then fires every alarm that is left through the Robolectric shadows. After each firing
 * it idles the main looper, so the receiver's work runs before the next alarm. Last, it runs one
 * block through mainDispatcher and prints the alarms that remain and the notifications that were
 * posted.
 */
package app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import app.handler.MainThreadHandler
import app.notification.NotificationScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

/**
 * The example start: plays the part of the app's screens, which call the scheduler, and of Android,
 * which fires the alarms at their time. A run, not a test: `mvn -B test -Dtest=ReminderExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val scheduler = NotificationScheduler(context)
        // A date in next year keeps the first one-time date in the future. The 2020 date has
        // already passed.
        val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1

        // As the scheduler tests show, a pair is an hhmm time with 0 for AM and 1 for PM. So 800
        // to 0 is 08:00 and 930 to 1 is 21:30.
        val daily = scheduler.scheduleDaily(1, 0, mutableListOf(800 to 0, 930 to 1), "Water", "Drink a glass", "habit-1")
        val weekly = scheduler.scheduleWeekly(mutableListOf(Calendar.MONDAY, Calendar.FRIDAY), 1, 0, mutableListOf(700 to 0), "Run", "5 km", "habit-2")
        val monthly = scheduler.scheduleMonthly(mutableListOf(1, 15), 1, 0, mutableListOf(1000 to 0), "Budget", "Check the accounts", "habit-3")
        // The 2020 date is skipped as past, so oneTime holds one id. 1230 to 1 is 12:30.
        val oneTime = scheduler.scheduleOneTime(mutableListOf("01-01-$nextYear", "01-01-2020"), 1230 to 1, "Dentist", "Lunch-time visit", "task-1")
        // An entry is id, date and status, joined by "+|+". This date has passed, so no firing
        // matches it.
        scheduler.parseAndSave(mutableListOf("habit-2+|+01-01-2020+|+done"))
        println("Ids: daily=$daily weekly=$weekly monthly=$monthly oneTime=$oneTime")

        // Removes the second weekly alarm and the first monthly alarm. The unknown id is skipped
        // without an error.
        scheduler.cancelNotifications(listOf(weekly[1], monthly[0], "unknown"))

        val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The snapshot fixes which alarms fire here. The next alarms that the receiver sets are
        // not fired in this loop and are printed under "Alarms left".
        alarmManager.scheduledAlarms.toList().forEach {
            println("Firing the alarm of ${Date(it.triggerAtTime)}")
            alarmManager.fireAlarm(it)
            // Firing only queues the broadcast on the main looper, and idling runs the receiver.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // The launched block only runs at the idle below.
        CoroutineScope(MainThreadHandler.mainDispatcher!!).launch {
            println("A block on ${Thread.currentThread().name} through mainDispatcher")
        }
        shadowOf(Looper.getMainLooper()).idle()

        println("Alarms left:")
        alarmManager.scheduledAlarms.forEach { println("  ${Date(it.triggerAtTime)}") }
        println("Notifications posted:")
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("  ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }
}
