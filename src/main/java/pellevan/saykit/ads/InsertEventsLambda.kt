package pellevan.saykit.ads

// Suspend block that inserts the captured events through the analytics database's events DAO.
internal class InsertEventsLambda(
    private val component: EventsRecorder,
    private val events: ArrayList<Any?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The whole captured list is inserted in one call.
        component.dependencies.analyticsDatabase().eventsDao().insertAll(events)
    }
}
