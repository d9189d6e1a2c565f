package widgetfactory

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import ru.alterex.planner.data.db.AppWidgetDatabase
import todo.list.tasks.planner.calendar.reminder.R
import widgetdao.HabitEntity

/**
 * One row per habit in the widget database; no habits, no rows, so the launcher shows the empty view.
 */
class HabitsRemoteViewsFactory(
    private val context: Context
) : RemoteViewsService.RemoteViewsFactory {

    private val habits = ArrayList<HabitEntity>()

    override fun onCreate() {}

    /**
     * Clears first, so a reload replaces the rows instead of adding to them.
     */
    override fun onDataSetChanged() {
        habits.clear()
        // The !! throws if getDatabase returns null; Room also refuses this query on the main
        // thread.
        habits.addAll(AppWidgetDatabase.getDatabase(context)!!.getHabitDao().getAll())
    }

    override fun onDestroy() {
        habits.clear()
    }

    override fun getCount(): Int = habits.size

    /**
     * position must be below getCount(); habits only changes in onDataSetChanged and onDestroy.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val habit = habits[position]
        val rv = RemoteViews(context.packageName, R.layout.widget_habit_item)
        rv.setTextViewText(R.id.habitTitle, habit.title)
        // HabitsWidget reads the uid from the click broadcast that this fills in.
        rv.setOnClickFillInIntent(R.id.habitTitle, Intent().putExtra("uid", habit.uid))
        return rv
    }

    /**
     * With null, the launcher shows its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
