/*
 * Passes each read that the task-list rows need straight to one TasksListStore built from the
 * given context. The built-in periods are the exception: they come from the store's shared
 * category list, which is filled on the first call that finds it empty.
 */
package app.widget

import android.content.Context

/**
 * What the task-list rows read, through one TasksListStore.
 */
class TaskRepository(context: Context) {

    companion object {
        /**
         * The built-in periods, loaded on first use.
         */
        fun getCategories(): ArrayList<TaskCategory> {
            // An empty shared list is taken as not yet loaded and triggers initCategories;
            // otherwise the list is returned as it stands.
            if (TasksListStore.listOfCategories.isEmpty()) TasksListStore.initCategories()
            return TasksListStore.listOfCategories
        }
    }

    private val store = TasksListStore(context)

    /**
     * Only makes sure the built-in periods are loaded; nothing is reread from the store.
     */
    fun refresh() {
        getCategories()
    }

    fun getSelectedPeriod(widgetId: Int) = store.getSelectedPeriod(widgetId)

    fun hasAudioTasks() = store.hasAudioTasks

    fun getCategoryData() = store.categoryData

    fun getCategoryIcon(type: String) = store.getCategoryIcon(type)

    fun getShowCompleted() = store.showCompleted

    fun getTasks(selected: String) = store.getTasks(selected)

    fun getCategoryNames() = store.getFilterCategoriesNames()

    fun getCompletedCount() = store.completedCount

    fun getTaskCategory(task: Map<String, Any>) = store.getTaskCategory(task)

    fun getCategoryColor(category: String) = store.getCategoryColor(category)
}
