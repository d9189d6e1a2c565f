/*
 * Checks TasksListStore on its own. Pushed tasks, categories, the auto-update time and per-widget
 * periods all read back as saved, and clearAll spares the selected periods. Period and category
 * filters nest and order tasks as the tests expect. Built-in colours survive later pushes.
 */
package app.widget

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A task as the app pushes it. */
fun task(
    uid: String, period: String, category: String = "work", completed: Boolean = false,
    expired: Boolean = false, hasImages: Boolean = false
): Map<String, Any> = mapOf(
    "uid" to uid, "title" to "title $uid", "period" to period, "category" to category,
    "completed" to completed, "expired" to expired, "hasImages" to hasImages, "isAudio" to false
)

@RunWith(RobolectricTestRunner::class)
class TasksListStoreTest {

    private val context = RuntimeEnvironment.getApplication()
    private val store = TasksListStore(context)

    // Reduces each filter result to its uids so that order can be compared as a plain list.
    private fun uids(selected: String) = store.getTasks(selected).map { it["uid"] }

    @Test
    fun pushedDataIsReadBackAndClearAllEmptiesTheStore() {
        val tasks = arrayListOf(task("a", "today"), task("b", "week", hasImages = true))
        val categories = arrayListOf(mapOf("category_type" to "work", "color" to "#FF112233", "icon" to "home"))
        store.saveTasksData(WidgetState.TasksData(tasks, categories))
        store.saveAutoUpdate(WidgetState.AutoUpdateSettings(7, 30, true))
        store.saveSelectedPeriod(3, "week")

        assertEquals(listOf("a", "b"), store.tasksData.tasks!!.map { it["uid"] })
        assertEquals(true, store.tasksData.tasks!![1]["hasImages"])
        assertEquals(categories, store.tasksData.categories)
        assertEquals(WidgetState.AutoUpdateSettings(7, 30, true), store.autoUpdateSettings)
        assertEquals("week", store.getSelectedPeriod(3))
        // A widget with no saved period falls back to today.
        assertEquals("today", store.getSelectedPeriod(4))

        store.clearAll()
        val prefs = context.getSharedPreferences("ru.alterex.planner.appWidget.TasksListPersistence", 0)
        // clearAll removes everything except widget 3's selected-period key, which is the widget
        // id followed by _selected.
        assertEquals(setOf("3_selected"), prefs.all.keys)
    }

    @Test
    fun aPeriodHoldsTheShorterPeriodsAndTodayTheCompletedTasks() {
        store.saveTasksData(WidgetState.TasksData(arrayListOf(
            task("d", "today"), task("t", "tomorrow"), task("w", "week"), task("m", "month"),
            task("l", "then"), task("x", "expired"), task("c", "completed", completed = true)
        ), null))

        // Each wider period holds the narrower ones in order: week adds today and tomorrow, and
        // then adds month as well. Expired holds only its own task.
        assertEquals(listOf("d", "t", "w"), uids("week"))
        assertEquals(listOf("d", "t", "w", "m", "l"), uids("then"))
        assertEquals(listOf("x"), uids("expired"))
        // Only today also lists completed tasks, and completedCount counts the single completed
        // one.
        assertEquals(listOf("d", "c"), uids("today"))
        assertEquals(1, store.completedCount)
    }

    @Test
    fun aCategoryHoldsItsOpenTasksWithTheExpiredOnesLast() {
        store.saveTasksData(WidgetState.TasksData(arrayListOf(
            task("old", "expired", expired = true), task("a", "today"), task("done", "completed", completed = true),
            task("both", "week", category = "home/work"), task("h", "week", category = "home")
        ), null))

        // A category filter keeps the open tasks of that category, puts expired ones last and
        // leaves completed ones out. A task whose category is home/work appears under both home
        // and work.
        assertEquals(listOf("a", "both", "old"), uids("work"))
        assertEquals(listOf("both", "h"), uids("home"))
        // For home/work the task's category reads as home.
        assertEquals("home", store.getTaskCategory(task("both", "week", category = "home/work")))
    }

    @Test
    fun builtInColoursAreWrittenOnceAndKept() {
        store.saveTasksData(WidgetState.TasksData(arrayListOf(), null))
        // The first push writes today's built-in colour even though no categories came with it.
        assertEquals(Color.parseColor("#FF57CD6D"), store.getCategoryColor("today"))

        val own = arrayListOf(mapOf("category_type" to "week", "color" to "#FF000000", "icon" to ""))
        // A pushed category overrides a built-in colour, and a later push with null categories
        // keeps the override.
        store.saveTasksData(WidgetState.TasksData(null, own))
        store.saveTasksData(WidgetState.TasksData(null, null))
        assertEquals(Color.BLACK, store.getCategoryColor("week"))
        // The selected colour of week keeps its built-in value; only getCategoryColor follows the
        // pushed colour.
        assertEquals(Color.parseColor("#FF708DDB"), store.getSelectedColor("week"))
        // The filter names include the built-in periods.
        assertTrue(store.getFilterCategoriesNames().containsAll(listOf("today", "then", "expired")))
    }
}
