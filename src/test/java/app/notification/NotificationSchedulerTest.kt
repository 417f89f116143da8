/*
 * Uses Robolectric's shadow AlarmManager to check each schedule method's alarm times and ids, and
 * that cancelling and saving the checked list work. Expected times come from next(), which follows
 * the scheduler's rule: a time that has passed today moves one interval ahead. Times are sorted
 * before comparing, so the order of scheduling does not matter.
 */
package app.notification

import android.app.AlarmManager
import android.content.Context
import com.google.gson.Gson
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
class NotificationSchedulerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val scheduler = NotificationScheduler(context)
    /**
     * A getter, so each read shows the alarms as they are at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Today at the given time, moved [field] by [amount] when that time has already passed. */
    private fun next(hourOfDay: Int, minute: Int, field: Int, amount: Int, day: Int? = null): Long =
        Calendar.getInstance().apply {
            // The day is set first, so the monthly case compares that day of this month at the
            // given time.
            day?.let { set(Calendar.DAY_OF_MONTH, it) }
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Run at 10:00 with hourOfDay 0, field DAY_OF_MONTH and amount 2, today's 00:00 has
            // passed, so the result is 00:00 two days later.
            if (timeInMillis < System.currentTimeMillis()) add(field, amount)
        }.timeInMillis

    private fun alarmTimes() = alarms.map { it.triggerAtTime }.sorted()

    /**
     * For example, "20-12" becomes 20 December of next year, which is always ahead.
     */
    private fun nextYear(monthDay: String) = "$monthDay-${Calendar.getInstance().get(Calendar.YEAR) + 1}"

    @Test
    fun scheduleDailyMovesAPastTimeOneIntervalAhead() {
        // 12:00 AM today has always passed; 11:59 PM mostly has not.
        val ids = scheduler.scheduleDaily(2, 0, mutableListOf(1200 to 0, 1159 to 1), "Water", "Drink", "h1")

        // Two different ids, one for each time point.
        assertEquals(2, ids.toSet().size)
        assertEquals(
            listOf(next(0, 0, Calendar.DAY_OF_MONTH, 2), next(23, 59, Calendar.DAY_OF_MONTH, 2)).sorted(),
            alarmTimes()
        )
    }

    @Test
    fun scheduleDailyGivesEachTimePointItsOwnId() {
        // Three identical time points still get three ids and three alarms, so an id is not made
        // from the time alone.
        val ids = scheduler.scheduleDaily(1, 0, mutableListOf(930 to 1, 930 to 1, 930 to 1), "Read", "Ten pages", "h2")

        assertEquals(3, ids.toSet().size)
        assertEquals(3, alarms.size)
    }

    @Test
    fun scheduleWeeklyMovesAPastDayIntervalWeeksAhead() {
        // Today's weekday at 00:00 has always passed, so the alarm moves two weeks ahead.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        scheduler.scheduleWeekly(mutableListOf(today), 2, 0, mutableListOf(1200 to 0), "Run", "5 km", "h3")

        assertEquals(listOf(next(0, 0, Calendar.WEEK_OF_YEAR, 2)), alarmTimes())
    }

    @Test
    fun scheduleMonthlyMovesAPastDayIntervalMonthsAhead() {
        // Day 1 at 00:00 of the current month is never in the future, so the alarm always moves
        // three months ahead.
        scheduler.scheduleMonthly(mutableListOf(1), 3, 0, mutableListOf(1200 to 0), "Pay", "Rent", "h4")

        assertEquals(listOf(next(0, 0, Calendar.MONTH, 3, day = 1)), alarmTimes())
    }

    @Test
    fun scheduleOneTimeSkipsPastAndUnparsableDates() {
        val date = nextYear("20-12")
        // The past date and the unparsable string are dropped and get no id.
        val ids = scheduler.scheduleOneTime(mutableListOf("01-01-2020", "not a date", date), 930 to 1, "Call", "Mum", "h5")

        val expected = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).parse("$date 21:30")!!.time
        // The id is the trigger time in whole seconds, as a string: expected / 1000.
        assertEquals(listOf((expected / 1000).toString()), ids)
        assertEquals(listOf(expected), alarmTimes())
    }

    @Test
    fun scheduleOneTimeReadsTwelveAsTheTwelveOClockHour() {
        val format = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH)
        // In the pairs, hour 12 becomes 12:xx with PM and 00:xx with AM, so 1230 to 1 is 12:30 and
        // 1215 to 0 is 00:15.
        scheduler.scheduleOneTime(mutableListOf(nextYear("20-12")), 1230 to 1, "Lunch", "", "h6")
        scheduler.scheduleOneTime(mutableListOf(nextYear("21-12")), 1215 to 0, "Sleep", "", "h6")

        assertEquals(
            listOf(format.parse("${nextYear("20-12")} 12:30")!!.time, format.parse("${nextYear("21-12")} 00:15")!!.time),
            alarmTimes()
        )
    }

    @Test
    fun cancelNotificationsRemovesTheAlarmsAndSkipsUnknownIds() {
        val ids = scheduler.scheduleDaily(1, 0, mutableListOf(800 to 0), "Walk", "", "h7") +
            scheduler.scheduleOneTime(mutableListOf(nextYear("20-12")), 800 to 0, "Dentist", "", "h8")
        assertEquals(2, alarms.size)

        // Ids from different schedule methods cancel in one call, and the unknown id is ignored.
        scheduler.cancelNotifications(ids + "unknown")

        assertTrue(alarms.isEmpty())
    }

    @Test
    fun parseAndSaveKeepsTheCheckedListAndAnEmptyListClearsIt() {
        val prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Each string is split at "+|+" into id, date and status.
        scheduler.parseAndSave(mutableListOf("h1+|+16-12-2026+|+done", "h2+|+17-12-2026+|+skipped"))

        val saved = Gson().fromJson(prefs.getString("CheckedModelList", null), Array<CheckedModel>::class.java)
        assertEquals(listOf(CheckedModel("h1", "16-12-2026", "done"), CheckedModel("h2", "17-12-2026", "skipped")), saved.toList())

        scheduler.parseAndSave(mutableListOf())
        // An empty list leaves no key at all in the preferences, not an empty JSON array.
        assertTrue(prefs.all.isEmpty())
    }
}
