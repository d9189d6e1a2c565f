package app.widget

/**
 * The shapes in which the app hands its data over to the widgets.
 */
object WidgetState {

    data class TasksData(
        val tasks: ArrayList<Map<String, Any>>?,
        val categories: ArrayList<Map<String, String>>?
    )

    /**
     * Any field may be null; scheduleUpdate reads a null hour or minute as 0.
     */
    data class AutoUpdateSettings(val hour: Int?, val minutes: Int?, val isTomorrow: Boolean?)
}
