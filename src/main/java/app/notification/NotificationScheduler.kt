package app.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.habit.tracker.daily.goal.reminder.NotificationReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Alarms broadcast to NotificationReceiver with request code notificationId.hashCode(). The ids
 * returned by the schedule methods are what cancelNotifications needs to find them again.
 */
class NotificationScheduler(private val context: Context) {
    /**
     * Holds formatted alarm times. It lives only as long as this instance.
     */
    private val scheduledTimes = mutableListOf<String>() // Track scheduled alarms

    /**
     * SimpleDateFormat keeps mutable state, so these shared formatters assume calls come from one
     * thread.
     */
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

    private val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)

    /**
     * Advances exactly one step. For example, 31 Jan + 1 "months" gives 28 or 29 Feb, because
     * Calendar clamps the day. Any duration other than months, weeks or days throws
     * IllegalArgumentException.
     */
    private fun advanceByInterval(time: Long, interval: Int, duration: String): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = time
        }
        println("In::::$interval")
        when (duration.lowercase(Locale.ENGLISH)) {
            "months" -> calendar.add(Calendar.MONTH, interval)

            "weeks" -> calendar.add(Calendar.WEEK_OF_YEAR, interval)

            "days" -> calendar.add(Calendar.DAY_OF_MONTH, interval)

            else -> throw IllegalArgumentException("Invalid interval type. Only 'months' is supported.")
        }
        return calendar.timeInMillis
    }

    /**
     * time.first is a 12-hour clock packed as hhmm, and time.second == 1 means PM. For example,
     * (930, 1) gives 9:30 PM. Any parse failure, including a null result from parse, returns null
     * instead of throwing.
     */
    private fun buildCalendar(dateString: String, time: Pair<Int, Int>): Calendar? {
        return try {
            // Parses with the default locale, unlike the ENGLISH formatters above.
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val date: Date = sdf.parse(dateString)!!

            val hour = time.first / 100 % 12 // Calendar.HOUR takes 0 to 11; 12 is hour 0
            val minute = time.first % 100
            val amPm = if (time.second == 1) Calendar.PM else Calendar.AM

            Calendar.getInstance().apply {
                this.time = date
                set(Calendar.HOUR, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                set(Calendar.AM_PM, amPm)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Schedule a single alarm with a Calendar instance.
    private fun scheduleAlarm(
        calendar: Calendar,
        notificationId: String,
        title: String,
        desc: String,
        habitID: String
    ) {
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("notificationId", notificationId)
            putExtra("title", title)
            putExtra("desc", desc)
            putExtra("isTask", true)
            putExtra("habitID", habitID)
            putExtra("habitDate", dateFormat.format(calendar.timeInMillis))
        }

        setAlarm(notificationId, intent, calendar.timeInMillis)

        println("Scheduled::Task::${dateTimeFormat.format(calendar.timeInMillis)}")
        println("Scheduled::Task::ID:0:$notificationId")
        println("Scheduled::Task::ID:1:${notificationId.hashCode()}")
    }

    // Calculates the next valid time for scheduling, either the provided time or the next interval,
    // and schedules the alarm via Intent and AlarmManager, tracking the scheduled time.
    private fun scheduleNotification(
        calendar: Calendar,
        title: String,
        body: String,
        duration: String,
        interval: Int,
        isTask: Boolean,
        habitID: String
    ):
            String {
        // The id is the current time in milliseconds as text, or one past the last id given, so
        // that no two calls share one. Only its hashCode reaches the PendingIntent.
        val notificationId = maxOf(System.currentTimeMillis(), lastId + 1).also { lastId = it }.toString()
        // A past time is moved forward one interval; a future time is used as given.
        val finalTime: Long =
            if (calendar.timeInMillis - System.currentTimeMillis() < 0) {
                println("Time has already passed. Adjusting to the next interval.")
                advanceByInterval(calendar.timeInMillis, interval, duration)
            } else {
                println("Scheduling notification at the provided time.")
                calendar.timeInMillis
            }
        println("Adjusted Time::${finalTime} (${dateTimeFormat.format(finalTime)})")
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("title", title)
            putExtra("desc", body)
            // The recurrence settings travel in the extras alongside the fire time.
            putExtra("time", finalTime)
            putExtra("duration", duration)
            putExtra("interval", interval)
            putExtra("notificationId", notificationId)
            putExtra("isTask", isTask)
            putExtra("habitID", habitID)
            putExtra("habitDate", dateFormat.format(finalTime))
        }

        setAlarm(notificationId, intent, finalTime)
        scheduledTimes += dateTimeFormat.format(finalTime) // Track scheduled alarms
        println("Scheduled Notifications::${dateTimeFormat.format(finalTime)}")

        return notificationId
    }

    // Sets the alarm that broadcasts intent at time, with request code notificationId.hashCode().
    private fun setAlarm(notificationId: String, intent: Intent, time: Long) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE declares mutability, which API 31+ requires.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On API 31+ exact alarms need the exact-alarm permission, otherwise setExact throws
        // SecurityException.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setExact(
            AlarmManager.RTC_WAKEUP,
            time,
            pendingIntent
        )
    }

    // setExact fires once, so NotificationReceiver calls this on each firing of a repeating
    // reminder: "time" one interval later, under the same notificationId and request code, so
    // that cancelNotifications still finds it.
    internal fun scheduleNext(notificationId: String, intent: Intent) {
        val next = advanceByInterval(
            intent.getLongExtra("time", 0L),
            intent.getIntExtra("interval", 0),
            intent.getStringExtra("duration").orEmpty()
        )
        val nextIntent = Intent(intent).apply {
            putExtra("time", next)
            putExtra("habitDate", dateFormat.format(next))
        }
        setAlarm(notificationId, nextIntent, next)
    }

    /**
     * Same hhmm encoding as buildCalendar, but here only 0 means AM and any other value means PM.
     */
    private fun applyTime(calendar: Calendar, time: Pair<Int, Int>) {
        val hour = time.first / 100 % 12 // Calendar.HOUR takes 0 to 11; 12 is hour 0
        val minute = time.first % 100
        val amPm = if (time.second == 0) Calendar.AM else Calendar.PM
        calendar.set(Calendar.HOUR, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.set(Calendar.AM_PM, amPm)
    }

    // Cancels existing PendingIntents for provided IDs.
    fun cancelNotifications(notificationIds: List<String>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        notificationIds.forEach { notificationId ->
            val intent = Intent(context, NotificationReceiver::class.java)
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent. Intent matching
            // ignores extras, so this bare intent finds the alarm by component and request code
            // alone.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId.hashCode(),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )

            if (pendingIntent != null) {
                // Both the alarm and the PendingIntent are cancelled, so a later FLAG_NO_CREATE
                // lookup with this id returns null.
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
                println("Cancelled notification with ID: ${notificationId.hashCode()}")
            } else {
                println("No active notification found with ID: ${notificationId.hashCode()}")
            }
        }

    }

    fun saveCheckedModels(list: List<CheckedModel>) {
        println("Called::In:$list")
        val sharedPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        // An empty list clears every key in "MyPref", not just CheckedModelList.
        if (list.isNotEmpty()) {
            println("Called::Save:")
            val json = Gson().toJson(list)
            // Overwrites any previously saved list with the whole new list as JSON.
            editor.putString("CheckedModelList", json)
            editor.apply()
            println("Called::SaveDone:")
        } else {
            println("Called::ClearStart:")
            editor.clear().apply()
            println("Called::ClearDone:")
        }
        println("Called::Out:")
    }

    // Schedules one or more daily notifications based on provided times and interval.
    // Sets up daily alarms based on time intervals
    // Quantity of notifications→ Repeated based on the number of time points(if(1 Timepoint → 1 notification per day))
    fun scheduleDaily(
        quantity: Int,
        count: Int,
        times: MutableList<Pair<Int, Int>>,
        title: String,
        body: String,
        uid: String
    ): MutableList<String> {
        val notificationIds = mutableListOf<String>()
        val calendar = Calendar.getInstance()
        println("DataFromFlutter:::Daily::::Interval:$quantity::Time::$times")
        // One alarm per time point, all on today's date, repeating every quantity days.
        for (i in times.indices) {
            val timePoint = times.getOrNull(i) ?: break
            // Each time point gets its own copy so applyTime never mutates the shared calendar.
            val dailyCalendar = Calendar.getInstance().apply { this.time = calendar.time }
            applyTime(dailyCalendar, timePoint)
            val notificationId = scheduleNotification(
                dailyCalendar,
                title,
                body,
                "days",
                quantity,
                false,
                uid
            )
            notificationIds.add(notificationId)
        }
        return notificationIds
    }

    //     Schedules monthly notifications based on user-selected days of the month.
    fun scheduleMonthly(
        selectedDays: MutableList<Int>,
        interval: Int,
        count: Int,
        times: MutableList<Pair<Int, Int>>,
        title: String,
        body: String,
        uid: String
    ): MutableList<String> {
        val notificationIds = mutableListOf<String>()
        val calendar = Calendar.getInstance()
        println("DataFromFlutter:::Monthly::${selectedDays}::Interval:$interval::Time::$times")
        // Schedule for each selected day in the month
        for (day in selectedDays) {

            for (i in times.indices) {
                val timePoint = times.getOrNull(i) ?: break
                // The day is set within the current month. The lenient Calendar rolls days past
                // the month's end forward, so day 31 in April becomes 1 May.
                val monthlyCalendar = Calendar.getInstance().apply {
                    this.time = calendar.time
                    set(Calendar.DAY_OF_MONTH, day)
                }
                applyTime(monthlyCalendar, timePoint)

                // If the target time has already passed, move it interval months later
                if (monthlyCalendar.before(Calendar.getInstance())) {
                    // After this shift the time is in the future, so scheduleNotification keeps it
                    // unchanged.
                    monthlyCalendar.add(Calendar.MONTH, interval)
                }

                println("Notification Scheduled At::${dateTimeFormat.format(monthlyCalendar.time)}")
                val notificationId = scheduleNotification(
                    monthlyCalendar,
                    title,
                    body,
                    "months",
                    interval,
                    false,
                    uid
                )
                notificationIds.add(notificationId)
            }
        }
        return notificationIds
    }

    // Schedules one-time task notifications for the given dates, skipping past ones.
    fun scheduleOneTime(
        dates: MutableList<String>,
        time: Pair<Int, Int>,
        title: String,
        desc: String,
        uid: String
    ): MutableList<String> {
        val notificationIds = mutableListOf<String>()
        val now = System.currentTimeMillis()

        println("Task:::$time")
        for (date in dates) {
            val calendar = buildCalendar(date, time)
            if (calendar == null) continue

            // A time exactly equal to now is still scheduled.
            if (calendar.timeInMillis >= now) {
                // The id is the alarm time in seconds. A repeated date yields the same id and
                // request code, so FLAG_UPDATE_CURRENT replaces the earlier alarm.
                val alarmId = (calendar.timeInMillis / 1000).toString()
                notificationIds += alarmId
                scheduleAlarm(calendar, alarmId, title, desc, uid)
            } else {
                println("Skipping past date/time: ${calendar.time}")
            }
        }

        return notificationIds
    }

    // Schedules one or more weekly notifications based on selected days and time points.
    fun scheduleWeekly(
        selectedDays: MutableList<Int>,
        interval: Int,
        count: Int,
        times: MutableList<Pair<Int, Int>>,
        title: String,
        body: String,
        uid: String
    ): MutableList<String> {
        val notificationIds = mutableListOf<String>()
        val calendar = Calendar.getInstance()
        println("DataFromFlutter:::Weekly::${selectedDays}::Interval:$interval::Time::$times")
        // Schedule for each selected day in the week
        for (day in selectedDays) {

            for (i in times.indices) {
                val timePoint = times.getOrNull(i) ?: break
                // DAY_OF_WEEK takes Calendar.SUNDAY (1) to SATURDAY (7). The day lands in the
                // current week, whose first day depends on the default locale.
                val weeklyCalendar = Calendar.getInstance().apply {
                    this.time = calendar.time
                    set(Calendar.DAY_OF_WEEK, day)
                }
                applyTime(weeklyCalendar, timePoint)

                // If the target time has already passed, move it interval weeks later
                if (weeklyCalendar.before(Calendar.getInstance())) {
                    weeklyCalendar.add(Calendar.WEEK_OF_YEAR, interval)
                }

                println("Notification Scheduled At::${dateTimeFormat.format(weeklyCalendar.time)}")
                val notificationId = scheduleNotification(
                    weeklyCalendar,
                    title,
                    body,
                    "weeks",
                    interval,
                    false,
                    uid
                )
                notificationIds.add(notificationId)
            }
        }
        return notificationIds
    }

    // Parses a list of "+|+"-delimited strings into CheckedModel objects
    // and saves them via SharedPreferences in JSON format
    fun parseAndSave(list: MutableList<String>) {
        println("MethodCall::::$list")
        val checkedModels = mutableListOf<CheckedModel>()
        list.forEach {
            // Each entry needs at least three "+|+"-separated parts, for example "a+|+b+|+c".
            // Fewer parts throw IndexOutOfBoundsException, and extra parts are ignored.
            val parts = it.split("+|+")
            checkedModels.add(CheckedModel(parts[0], parts[1], parts[2]))
        }

        // An empty input list clears the preferences file.
        saveCheckedModels(checkedModels)
    }

    companion object {
        private var lastId = 0L
    }
}
