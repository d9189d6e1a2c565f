package ru.alterex.planner.appWidget

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.TaskListRemoteViewsFactory

/**
 * Supplies the list rows for the task-list widget; each bound adapter intent reaches this service.
 */
class TaskListService : RemoteViewsService() {
    /**
     * Each call builds a new factory from the intent, which carries the widget's ID.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        TaskListRemoteViewsFactory(applicationContext, intent)
}
