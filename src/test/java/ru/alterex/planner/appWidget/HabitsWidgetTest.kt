/*
 * Exercises HabitsWidget under Robolectric. The views pushed for a placed widget bind the habit
 * list to HabitsService, set a click template that returns to the provider and add an empty view
 * that opens MainActivity. Habit-click broadcasts either open the habit or render the widget
 * again. onEnabled schedules the stored auto-update time, and firing that alarm renders the widget
 * again.
 */
package ru.alterex.planner.appWidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.RemoteViews
import app.widget.TasksListStore
import app.widget.WidgetState
import app.widget.actionField
import app.widget.field
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alterex.planner.MainActivity
import todo.list.tasks.planner.calendar.reminder.R
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HabitsWidgetTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(AppWidgetManager.getInstance(context))
    private val widgetId = manager.createWidget(HabitsWidget::class.java, R.layout.habits_widget)

    init {
        // New view objects on each update let assertNotSame tell that the widget was rendered
        // again.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
    }

    private fun list() = manager.getViewFor(widgetId).findViewById<ListView>(R.id.habit_list)

    @Test
    fun placedWidgetBindsItsListEmptyViewAndRowClicks() {
        // The pushed RemoteViews sit in private fields of the shadow, so reflection reads them;
        // their first action on the list holds the adapter intent.
        val pushed = (manager.field("widgetInfos") as Map<*, *>)[widgetId]!!.field("lastRemoteViews") as RemoteViews
        val adapterIntent = pushed.actionField(R.id.habit_list, "mIntent") as Intent
        assertEquals(HabitsService::class.java.name, adapterIntent.component!!.className)
        assertEquals(widgetId, adapterIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        // The click template is read from the list's tag, where the applied views leave it.
        val template = shadowOf(list().tag as PendingIntent).savedIntent
        assertEquals("HABIT_ITEM_CLICK", template.action)
        assertEquals(HabitsWidget::class.java.name, template.component!!.className)

        // Clicking the empty view must start MainActivity.
        list().emptyView.performClick()
        assertEquals(R.id.emptyHabits, list().emptyView.id)
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }

    @Test
    fun habitClickOpensTheHabitAndAnEmptyUidRendersAgain() {
        val click = Intent(context, HabitsWidget::class.java).setAction("HABIT_ITEM_CLICK")
        // A uid extra opens the habit screen in MainActivity with that uid and only the new-task
        // flag, which starting an activity from a receiver's context requires.
        HabitsWidget().onReceive(context, Intent(click).putExtra("uid", "h1"))
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("ACTION_OPEN_ADD_HABIT_IMPLEMENTATION", opened.action)
        assertEquals("h1", opened.getStringExtra("uid"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags)

        // With no uid extra, nothing is opened.
        HabitsWidget().onReceive(context, click)
        assertNull(shadowOf(context).nextStartedActivity)

        val shown = list()
        // An empty uid opens nothing either, but the widget is rendered again.
        HabitsWidget().onReceive(context, Intent(click).putExtra("uid", ""))
        assertNotSame(shown, list())
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun enablingSchedulesTheStoredUpdateTimeWhoseAlarmUpdatesTheWidget() {
        TasksListStore(context).saveAutoUpdate(WidgetState.AutoUpdateSettings(6, 45, true))
        HabitsWidget().onEnabled(context)

        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The expected trigger is tomorrow at 06:45:00.000. It is built day first and then time,
        // the reverse of the order scheduleUpdate uses.
        val expected = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 6)
            set(Calendar.MINUTE, 45)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        assertEquals(expected.timeInMillis, alarm.triggerAtMs)

        val shown = list()
        // Firing the alarm sends its broadcast, and idling the main looper delivers it; the
        // resulting update recreates the views.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(shown, list())
    }

    @Test
    fun mainActivityStarts() {
        // MainActivity goes through the full setup to a resumed state without finishing.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java).setup().get().isFinishing)
    }
}
