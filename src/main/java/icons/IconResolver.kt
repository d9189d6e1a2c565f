package icons

import todo.list.tasks.planner.calendar.reminder.R

/**
 * Finds the app's drawable by its resource name.
 */
class IconResolver {
    /**
     * An unknown name falls back to question_mark_circle instead of throwing.
     */
    fun resolve(iconName: String): Int = try {
        R.drawable::class.java.getField(iconName).getInt(null)
    } catch (e: NoSuchFieldException) {
        R.drawable.question_mark_circle
    }
}
