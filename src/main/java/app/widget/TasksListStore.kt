/*
 * Keeps the home-screen task widget's data in one preferences store: the task list, user
 * categories with their colors and icons, each widget's selected filter, and the next auto-update
 * time. saveTasksData and saveAutoUpdate write that data under indexed or name-prefixed keys, and
 * getTasks, tasksData, categoryData and autoUpdateSettings read it back. The six built-in period
 * filters sit in a companion list shared by every instance, which is filled lazily on first need.
 * Calling getTasks with a period also rewrites the completed-count and has-audio flags that
 * completedCount and hasAudioTasks then report.
 */
package app.widget

import android.content.Context
import android.graphics.Color

class TasksListStore(
    context: Context
) : PrefsStore(context, PREFS_NAME) {

    companion object {
        private const val PREFS_NAME = "ru.alterex.planner.appWidget.TasksListPersistence"

        private const val TASKS_COUNT = "tasks_count"
        private const val CATEGORIES_COUNT = "categories_count"
        private const val SELECTED_CATEGORY = "selected"
        private const val SHOW_COMPLETED_PAR = "show_completed"
        private const val COMPLETED_COUNT_PAR = "completed_count"
        private const val HAS_AUDIO_PAR = "has_audio_tasks"
        private const val NEXT_AUTO_UPDATE_HOUR = "nextAutoUpdateHour"
        private const val NEXT_AUTO_UPDATE_MINUTES = "nextAutoUpdateMinutes"
        private const val IS_TOMORROW = "isTomorrow"

        /**
         * Built-in period filters, each with its own fixed color, independent of anything stored.
         */
        val today = TaskCategory("today", R.string.category_today, "#FF57CD6D")
        val tomorrow = TaskCategory("tomorrow", R.string.category_tomorrow, "#FF6EBCF4")
        val week = TaskCategory("week", R.string.category_week, "#FF708DDB")
        val month = TaskCategory("month", R.string.category_month, "#FF9471E8")
        val then = TaskCategory("then", R.string.category_then, "#FFB75BE2")
        val expired = TaskCategory("expired", R.string.category_expired, "#FFF28C8F")

        /**
         * Belongs to the companion, so every store instance sees the same list; it stays empty
         * until initCategories runs.
         */
        private val categories = arrayListOf<TaskCategory>()
        val listOfCategories: ArrayList<TaskCategory> get() = categories

        /**
         * Appends without checking, so the shown callers only run it while the list is empty,
         * which keeps it to six entries.
         */
        fun initCategories() {
            listOfCategories.add(today)
            listOfCategories.add(tomorrow)
            listOfCategories.add(week)
            listOfCategories.add(month)
            listOfCategories.add(then)
            listOfCategories.add(expired)
        }
    }

    /**
     * compareValues orders false before true, so maps with expired = true sort last; a map missing
     * the key fails the cast.
     */
    class ExpiredLastComparator : Comparator<Map<String, Any>> {
        override fun compare(o1: Map<String, Any>, o2: Map<String, Any>) =
            compareValues(o1["expired"] as Boolean, o2["expired"] as Boolean)

    }

    /**
     * Reads every field of task i and fills any missing value with a default. A non-null period
     * argument replaces the stored one, so tasksForPeriod can pass the value it has already read.
     */
    private fun buildTask (i: Int, period: String?): Map<String, Any> = mapOf(
        "uid" to (getString("uid_$i") ?: ""),
        "title" to (getString("title_$i") ?: ""),
        "category" to (getString("category_$i") ?: "empty"),
        "hasSubtasks" to (getBoolean("has_subtasks_$i") ?: false),
        "hasImages" to (getBoolean("has_images_$i") ?: false),
        "completed" to (getBoolean("is_completed_$i") ?: false),
        "isRegular" to (getBoolean("is_regular_$i") ?: false),
        "isAudio" to (getBoolean("is_audio_$i") ?: false),
        "notifications" to (getString("notifications_$i") ?: ""),
        "text" to (getString("text_$i") ?: ""),
        "period" to (period ?: getString("period_$i") ?: "today"),
        "expired" to (getBoolean("expired_$i") ?: false)
    )

    // A task may belong to several categories separated by "/"
    private fun Map<String, Any>.categoriesOf(): List<String> {
        val category : String = this["category"] as String
        return if (category.contains("/")) category.split("/") else listOf(category)
    }

    /**
     * Lists the uncompleted tasks whose category list contains the name. This path leaves the
     * completed count and audio flags unchanged.
     */
    private fun tasksForCategory(category: String): ArrayList<Map<String, Any>> {
        val result = arrayListOf<Map<String, Any>>()
        val count: Int = getInt(TASKS_COUNT)

        // The stored count is the last index, so the range is inclusive; a saved empty list stores
        // -1 and the loop is skipped.
        for (i in 0..count) {
            val task = buildTask(i, null)
            if (!(task["completed"] as Boolean) && task.categoriesOf().contains(category)) {
                result.add(task)
            }
        }

        // Comparing the flag puts expired tasks after the others, since false sorts before
        // true. sortedWith is stable, so the stored order holds within each group.
        return ArrayList(result.sortedWith(ExpiredLastComparator()))
    }

    /**
     * Lists tasks by stored period, then stores the number of completed tasks and whether any
     * listed task has audio.
     */
    private fun tasksForPeriod(period: String): ArrayList<Map<String, Any>> {
        val result = arrayListOf<Map<String, Any>>()
        val count: Int = getInt(TASKS_COUNT)
        var completedCount = 0
        var hasAudio = false

        // An unknown period leaves this empty, so the result holds no tasks.
        val periods = arrayListOf<String?>()

        // Longer periods also include the tasks of the shorter ones
        when (period) {
            "expired" -> periods.add("expired")
            "tomorrow" -> periods.add("tomorrow")
            "today" -> periods.add("today")
            "week" -> periods.addAll(arrayListOf("today", "tomorrow", "week"))
            "month" -> periods.addAll(arrayListOf("today", "tomorrow", "week", "month"))
            "then" -> periods.addAll(arrayListOf("today", "tomorrow", "week", "month", "then"))
        }


        // For example, with period "week" a task stored with period "tomorrow" is listed, but one
        // stored with "month" is not.
        for (i in 0..count) {
            val p: String? = getString("period_$i")
            // Completed tasks are only listed for today
            val isCompletedAndToday = p == "completed" && period == "today"
            // Only counted when the filter is "today"; for any other filter, completed_count is
            // written as 0.
            if (isCompletedAndToday) completedCount++
            if (isCompletedAndToday || periods.contains(p)) {
                val task : Map<String, Any> = buildTask(i, p)
                if (task["isAudio"] as Boolean && !hasAudio) {
                    hasAudio = true
                }
                result.add(task)
            }
        }

        putInt(COMPLETED_COUNT_PAR, completedCount)
        putBoolean(HAS_AUDIO_PAR, hasAudio)

        return result
    }

    /**
     * Falls back to true when nothing is stored, and clearCategories removes the key, so clearAll
     * brings it back to true.
     */
    var showCompleted: Boolean
        get() = getBoolean(SHOW_COMPLETED_PAR) ?: true
        set(value) = putBoolean(SHOW_COMPLETED_PAR, value)

    val completedCount: Int
        get() = getInt(COMPLETED_COUNT_PAR)

    val hasAudioTasks: Boolean
        get() = getBoolean(HAS_AUDIO_PAR) ?: false

    /**
     * The count is read before its key is removed, since it bounds the loop.
     */
    private fun clearCategories() {
        for (i in 0..getInt(CATEGORIES_COUNT)) clearCategory(i)
        remove(CATEGORIES_COUNT)
        remove(SELECTED_CATEGORY)
        remove(SHOW_COMPLETED_PAR)
        remove(COMPLETED_COUNT_PAR)
    }

    /**
     * The type is read before type_i is removed because the color and icon keys are named after
     * it.
     */
    private fun clearCategory(i: Int) {
        val type : String? = getString("type_$i")
        remove("type_$i")
        remove("${type}_color")
        remove("${type}_icon")
    }

    private fun clearCategoryColor(category: String) {
        remove("${category}_color")
    }

    /**
     * Removes only the colors of built-in periods; colors of user categories go through
     * clearCategory.
     */
    private fun clearAllCategoryColors() {
        for (category in listOfCategories) {
            clearCategoryColor(category.name)
        }
    }

    private fun clearTask(i: Int) {
        remove("title_$i")
        remove("uid_$i")
        remove("has_subtasks_$i")
        remove("has_images_$i")
        remove("is_completed_$i")
        remove("is_regular_$i")
        remove("is_audio_$i")
        remove("category_$i")
        remove("notifications_$i")
        remove("text_$i")
        remove("period_$i")
        remove("expired_$i")
    }

    /**
     * The loop runs to the stored last index, so it covers every slot written by saveTasks.
     */
    private fun clearTasks() {
        for (i in 0..getInt(TASKS_COUNT)) clearTask(i)
        remove(TASKS_COUNT)
        remove(HAS_AUDIO_PAR)
    }

    private fun clearAutoUpdate () {
        remove(NEXT_AUTO_UPDATE_HOUR)
        remove(NEXT_AUTO_UPDATE_MINUTES)
        remove(IS_TOMORROW)
    }

    // The stored count is the last index, not the size
    private fun saveCategories(data: ArrayList<Map<String, String>>) {
        val lastIndex = data.size - 1

        for (idx in 0..lastIndex) {
            val type : String = data[idx]["category_type"] as String
            putString("type_$idx", type)
            val color = data[idx]["color"] ?: ""
            putString("${type}_color", color)
            val icon = data[idx]["icon"] ?: ""
            putString("${type}_icon", icon)
        }

        putInt(CATEGORIES_COUNT, lastIndex)
    }

    private fun saveCategoryColor(category: String, color: String) {
        putString("${category}_color", color)
    }

    private fun saveCategoryColors() {
        for (category in listOfCategories) {
            saveCategoryColor(category.name, category.color)
        }
    }

    /**
     * Every index from 0 to lastIndex is overwritten. Slots from a longer earlier list stay in
     * place, but the new count keeps reads from reaching them.
     */
    private fun saveTasks(data: ArrayList<Map<String, Any>>) {
        val lastIndex = data.size - 1
        var hasAudio = false

        for (idx in 0..lastIndex) {
            val task = data[idx]
            // A missing isAudio key fails this cast, although the stored value below has a
            // default.
            if (task["isAudio"] as Boolean) {
                hasAudio = true
            }
            putString("title_$idx", (task["title"] ?: "") as String)
            putString("uid_$idx", (task["uid"] ?: "") as String)
            putString("category_$idx", (task["category"] ?: "empty") as String)
            putString("notifications_$idx", (task["notifications"] ?: "") as String)
            putString("text_$idx", (task["text"] ?: "") as String)
            putBoolean("has_subtasks_$idx", (task["hasSubtasks"] ?: false) as Boolean)
            putBoolean("has_images_$idx", (task["hasImages"] ?: false) as Boolean)
            putBoolean("is_completed_$idx", (task["completed"] ?: false) as Boolean)
            putBoolean("is_regular_$idx", (task["isRegular"] ?: false) as Boolean)
            putBoolean("is_audio_$idx", (task["isAudio"] ?: false) as Boolean)
            putString("period_$idx", (task["period"] ?: "") as String)
            putBoolean("expired_$idx", (task["expired"] ?: false) as Boolean)
        }

        putBoolean(HAS_AUDIO_PAR, hasAudio)

        putInt(TASKS_COUNT, lastIndex)
    }

    /**
     * Each widget id has its own key, and clearAll does not remove it.
     */
    fun saveSelectedPeriod(widgetId: Int, selected: String) = putString("${widgetId}_selected", selected)

    fun getSelectedPeriod(widgetId: Int): String = getString("${widgetId}_selected")
        ?: "today"


    /**
     * A null task list or an empty category list leaves what is stored. Built-in colors are
     * written only when "today" has no usable color, for example on first save or after clearAll.
     */
    fun saveTasksData(data: WidgetState.TasksData) {
        val tasks = data.tasks
        val categories = data.categories

        if (tasks != null) saveTasks(tasks)
        if (!categories.isNullOrEmpty()) saveCategories(categories)

        if (listOfCategories.isEmpty()) initCategories()

        val originalColor : Int = getCategoryColor(listOfCategories.first().name)
        // getCategoryColor returns 0 for a missing or empty string, and also for a stored fully
        // transparent black.
        if (originalColor == 0) {
            saveCategoryColors()
        }
    }

    /**
     * isTomorrow is stored as text; a null becomes "true".
     */
    fun saveAutoUpdate(data: WidgetState.AutoUpdateSettings) {
        putInt(NEXT_AUTO_UPDATE_HOUR, data.hour ?: 0)
        putInt(NEXT_AUTO_UPDATE_MINUTES, data.minutes ?: 0)
        putString(IS_TOMORROW, data.isTomorrow?.toString() ?: "true")
    }

    /**
     * Returns every stored task, including completed ones, so a round trip through saveTasksData
     * keeps the whole list.
     */
    val tasksData get() = WidgetState.TasksData(
        getInt(TASKS_COUNT).let { count ->
            arrayListOf<Map<String, Any>>().apply {
                for (i in 0..count) add(buildTask(i, null))
            }
        },
        categoryData
    )

    val autoUpdateSettings get() = WidgetState.AutoUpdateSettings(
        getInt(NEXT_AUTO_UPDATE_HOUR),
        getInt(NEXT_AUTO_UPDATE_MINUTES),
        getString(IS_TOMORROW).toBoolean()
    )

    val categoryData: ArrayList<Map<String, String>>
        get() {
            val result : ArrayList<Map<String, String>> = arrayListOf()
            val count : Int = getInt(CATEGORIES_COUNT)

            // Categories with missing keys get default type, color and icon instead of being
            // skipped.
            for (i in 0..count) {
                val category : String = getString("type_$i") ?: "empty"
                val color : String = getString("${category}_color") ?: "#fffe8744"
                val icon : String = getString("${category}_icon") ?: "question_mark_circle"

                result.add(
                    mapOf("category_type" to category, "color" to color, "icon" to icon)
                )
            }

            return result
        }

    // Built-in periods are filtered by date, anything else by category
    fun getTasks(selected: String): ArrayList<Map<String, Any>> {
        // If the built-in list has not been filled yet, every selection falls through to the
        // category path.
        for (category in listOfCategories) {
            if (category.name == selected) return tasksForPeriod(selected)
        }
        return tasksForCategory(selected)
    }

    /**
     * For "work/home" this returns "work".
     */
    fun getTaskCategory(task: Map<String, Any>): String = task.categoriesOf().first()

    fun getCategoryColor(category: String): Int = getString("${category}_color").let {
        // Color.parseColor throws on a stored string it cannot parse.
        if (it.isNullOrEmpty()) 0 else Color.parseColor(it)
    }

    /**
     * Built-in periods use their fixed companion colors, even when another color is stored under
     * the same key.
     */
    fun getSelectedColor(selected: String): Int = if (getFilterCategoriesNames().contains(selected)) {
        Color.parseColor(listOfCategories.first{ it.name == selected }.color)
    } else getCategoryColor(selected)

    fun getCategoryIcon(category: String): String {
        val result : String? = getString("${category}_icon")

        return result ?: "question_mark_circle"
    }

    /**
     * Also fills the shared list on first use, so calling it first lets getTasks recognise period
     * names.
     */
    fun getFilterCategoriesNames(): ArrayList<String> {
        if (listOfCategories.isEmpty()) initCategories()
        val result = arrayListOf<String>()

        for (category in listOfCategories) {
            result.add(category.name)
        }

        return result
    }

    /**
     * Per-widget selections stay in place.
     */
    fun clearAll() {
        clearTasks()
        clearCategories()
        clearAllCategoryColors()
        clearAutoUpdate()
    }
}
