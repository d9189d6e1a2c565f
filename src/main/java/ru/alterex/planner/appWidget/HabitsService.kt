/*
 * Hands the widget's list adapter a HabitsRemoteViewsFactory built on the application context,
 * whatever intent requests it.
 */
package ru.alterex.planner.appWidget

import android.content.Intent
import android.widget.RemoteViewsService
import widgetfactory.HabitsRemoteViewsFactory

class HabitsService : RemoteViewsService(){
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        HabitsRemoteViewsFactory(applicationContext)
}
