/*
 * Drives the habits home-screen widget: it builds each instance's RemoteViews, connects the list
 * to HabitsService and routes list clicks back here as broadcasts. onEnabled schedules periodic
 * updates through WidgetHelper, and onUpdate redraws every id the system passes, using render.
 * render attaches the remote adapter, the per-row click template and the empty-view click, then
 * pushes the views and asks the list to reload its data. A row click arrives in onReceive with
 * action HABIT_ITEM_CLICK. An empty uid there refreshes all instances, and a non-empty uid opens
 * MainActivity for that habit.
 */
package ru.alterex.planner.appWidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import ru.alterex.planner.MainActivity
import todo.list.tasks.planner.calendar.reminder.R
import widgethelper.WidgetHelper

/**
 * Implementation of App Widget functionality.
 */
class HabitsWidget : AppWidgetProvider() {
    /**
     * Called when the first instance of this provider is placed; the scheduled intent targets this
     * provider so later updates arrive here.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val updateIntent = Intent(context, HabitsWidget::class.java)
        WidgetHelper.scheduleUpdate(context, updateIntent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            render(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {

        /**
         * reschedule defaults to false, so onUpdate only redraws; a caller passing true also
         * re-arms the scheduled update before the views are pushed.
         */
        fun render(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, reschedule: Boolean = false) {
            val views = RemoteViews(context.packageName, R.layout.habits_widget)
            bindRemoteAdapter(context, views, appWidgetId)
            bindItemTemplate(context, views, appWidgetId)
            bindEmptyClick(context, views, appWidgetId)
            if (reschedule) {
                val updateIntent = Intent(context, HabitsWidget::class.java)
                WidgetHelper.scheduleUpdate(context, updateIntent)
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
            // After updateAppWidget the list keeps its cached rows; this call makes the factory
            // reload, so changed habits actually show.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.habit_list)
        }

        private fun bindRemoteAdapter(context: Context, rv: RemoteViews, appWidgetId: Int) {
            val intent = Intent(context, HabitsService::class.java)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The empty view is shown in place of the list whenever the adapter reports no rows.
            rv.setEmptyView(R.id.habit_list, R.id.emptyHabits)
            rv.setRemoteAdapter(R.id.habit_list, intent)
        }

        private fun bindItemTemplate(context: Context, rv: RemoteViews, appWidgetId: Int) {
            val intent = Intent(context, HabitsWidget::class.java)
            intent.action = "HABIT_ITEM_CLICK"
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The widget id is the request code, so each instance gets its own PendingIntent
            // rather than sharing one. The template carries only the widget id, so the uid read in
            // onReceive must come from each row's fill-in intent.
            val pendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, intent, WidgetHelper.pendingIntentFlags(true)
            )
            rv.setPendingIntentTemplate(R.id.habit_list, pendingIntent)
        }

        private fun bindEmptyClick(context: Context, rv: RemoteViews, appWidgetId: Int) {
            rv.setOnClickPendingIntent(R.id.emptyHabits, WidgetHelper.emptyViewPendingIntent(context, appWidgetId))
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("Native HABITS_WIDGET", "onReceive intent.action ${intent?.action}")
        if (intent?.action == "HABIT_ITEM_CLICK") {
            val extras = intent.extras
            // A click with no extras or no uid is ignored here and only reaches super.
            if (extras != null && !extras.isEmpty) {
                val habitUid = extras.getString("uid")
                if (habitUid != null) {
                    // An empty uid is treated as a refresh request, so every placed instance of
                    // this provider is redrawn.
                    if (habitUid.isEmpty()) {
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        val appWidgetIds = appWidgetManager
                            .getAppWidgetIds(ComponentName(context, HabitsWidget::class.java))
                        onUpdate(context, appWidgetManager, appWidgetIds)
                    } else {
                        val launchIntent = Intent(context, MainActivity::class.java)
                        // NEW_TASK is required because the activity is started from a broadcast
                        // receiver's context, not from an activity.
                        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        launchIntent.action = "ACTION_OPEN_ADD_HABIT_IMPLEMENTATION"
                        launchIntent.putExtra("uid", habitUid)
                        context.startActivity(launchIntent)
                    }
                }
            }
        }

        // The standard AppWidgetProvider dispatch runs for every intent, including
        // HABIT_ITEM_CLICK after the handling above.
        super.onReceive(context, intent)
    }

}
