/*
 * Builds the PendingIntents that the widgets use and schedules their refresh. scheduleUpdate reads
 * the auto-update time stored through TasksListStore. It then turns the incoming provider intent
 * into an update broadcast for that provider's placed widgets and hands it to AlarmManager.
 */
package widgethelper

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import app.widget.TasksListStore
import ru.alterex.planner.MainActivity
import java.util.Calendar

object WidgetHelper {

    /**
     * A template that takes fill-in extras has to be mutable.
     */
    fun pendingIntentFlags(mutable: Boolean): Int = PendingIntent.FLAG_UPDATE_CURRENT or
        if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE

    /**
     * The widget id is the request code, so equal intents for different widgets do not share one
     * PendingIntent.
     */
    fun emptyViewPendingIntent(context: Context, appWidgetId: Int): PendingIntent = PendingIntent.getActivity(
        context, appWidgetId, Intent(context, MainActivity::class.java), pendingIntentFlags(false)
    )

    /**
     * Sets one alarm at the next auto-update time that the app stored; its broadcast updates every
     * placed widget of the intent's provider.
     */
    fun scheduleUpdate(context: Context, intent: Intent) {
        val settings = TasksListStore(context).autoUpdateSettings
        // Example: hour 6, minutes 45 and isTomorrow true give tomorrow at 06:45:00.000. A null
        // hour or null minutes count as 0, and without isTomorrow the time stays on today.
        val next = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, settings.hour ?: 0)
            set(Calendar.MINUTE, settings.minutes ?: 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (settings.isTomorrow == true) add(Calendar.DAY_OF_YEAR, 1)
        }
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // The ids are read now, when the alarm is set, for the provider named by the intent's
        // component.
        intent.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_IDS,
            AppWidgetManager.getInstance(context).getAppWidgetIds(intent.component)
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 with an equal intent yields the same PendingIntent, so a later call
        // replaces this alarm rather than adding a second one.
        alarmManager.set(
            AlarmManager.RTC, next.timeInMillis,
            PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlags(false))
        )
    }
}
