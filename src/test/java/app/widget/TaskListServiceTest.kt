/*
 * Drives the task-list widget's row factory through TaskListService, using data pushed into
 * TasksListStore. Each RemoteViews row is inflated so the test can check its text, its colours,
 * its sub-item views and the extras it fills into the click template.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViewsService
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.alterex.planner.appWidget.TaskListService

@RunWith(RobolectricTestRunner::class)
class TaskListServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Applies a row's RemoteViews into a throwaway parent so its views can be found and read.
     */
    private fun row(factory: RemoteViewsService.RemoteViewsFactory, position: Int): View =
        factory.getViewAt(position).apply(context, FrameLayout(context))

    @Test
    fun rowsShowTheSelectedPeriodWithTheCompletedHeader() {
        val store = TasksListStore(context)
        // Task a is in today, b is only in week and c is completed; the single category gives work
        // its colour and icon.
        store.saveTasksData(WidgetState.TasksData(
            arrayListOf(task("a", "today", hasImages = true), task("b", "week"), task("c", "completed", completed = true)),
            arrayListOf(mapOf("category_type" to "work", "color" to "#FF112233", "icon" to "question_mark_circle"))
        ))
        // Widget 7 shows today, so task b drops out of its rows.
        store.saveSelectedPeriod(7, "today")

        val service = Robolectric.setupService(TaskListService::class.java)
        val factory = service.onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7))
        factory.onCreate()
        factory.onDataSetChanged()

        // There are three rows: open task a, the completed header, then completed task c.
        assertEquals(3, factory.count)
        val open = row(factory, 0)
        assertEquals("title a", open.findViewById<TextView>(R.id.widgetLabel).text.toString())
        assertEquals(context.getColor(R.color.text_secondary), open.findViewById<TextView>(R.id.widgetLabel).currentTextColor)
        // The emoji icon is tinted with the colour of the task's category.
        assertEquals(PorterDuffColorFilter(0xFF112233.toInt(), PorterDuff.Mode.SRC_ATOP),
            open.findViewById<ImageView>(R.id.widgetTaskEmoji).colorFilter)
        // Because hasImages is set on task a, its row carries widgetSubTaskItem4.
        assertNotNull(open.findViewById<View>(R.id.widgetSubTaskItem4))
        assertEquals("a", fillInIntent(factory.getViewAt(0), R.id.widgetLabelButton)!!.getStringExtra("TASK_UID"))

        val header = row(factory, 1)
        // The header shows the number of completed tasks, and its click hands over an empty
        // TASK_UID.
        assertEquals("1", header.findViewById<TextView>(R.id.widgetHeaderCount).text.toString())
        assertEquals("", fillInIntent(factory.getViewAt(1), R.id.widgetHeaderButton)!!.getStringExtra("TASK_UID"))

        val completed = row(factory, 2)
        assertEquals("title c", completed.findViewById<TextView>(R.id.widgetLabel).text.toString())
        // A completed task's label takes the highlight colour rather than the secondary one.
        assertEquals(context.getColor(R.color.highlight_set), completed.findViewById<TextView>(R.id.widgetLabel).currentTextColor)

        // With completed tasks hidden, row c goes but the header stays at position 1, which leaves
        // two rows.
        store.showCompleted = false
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        assertNotNull(row(factory, 1).findViewById<View>(R.id.widgetHeaderCount))
    }
}
