package app.notification

/**
 * One checked habit, saved by NotificationScheduler.saveCheckedModels. The receiver skips the
 * reminder whose habitID and habitDate (dd-MM-yyyy) match an entry.
 */
data class CheckedModel(val habitID: String, val habitDate: String, val status: String)
