/*
 * Supplies the rows of a home-screen collection widget that lists the tasks for the period or
 * category chosen for one widget instance. onDataSetChanged loads the task maps, the completed
 * count and the per-category icon bitmaps into fields, and getCount, getViewAt and bind then read
 * only those fields, so the host must call it before asking for rows. Open tasks come first, then
 * one header row when any task is completed, then the completed tasks if showAll is set. bind
 * fills a row from one task map and nests shared child layouts as badges, and applyColors tints
 * the row as open or completed.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import java.util.LinkedHashMap

import androidx.core.content.ContextCompat
import icons.IconResolver

class TaskListRemoteViewsFactory(
    private val context: Context,
    intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id; it is only used
     * to ask the repository which period this widget shows.
     */
    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

    private val taskRepository = TaskRepository(context)
    private val iconResolver = IconResolver()

    /**
     * Number of open tasks; it is also the adapter position of the completed header, because open
     * tasks fill positions 0 to taskCount - 1.
     */
    private var taskCount: Int = 0
    private var completedCount: Int = 0
    /**
     * The single header row that separates open and completed tasks, added to the count and
     * subtracted from later positions.
     */
    private val headerDelta: Int = 1

    private val fullColor = ContextCompat.getColor(context, R.color.gauge_full)
    private val labelColor = ContextCompat.getColor(context, R.color.text_secondary)
    private val completedColor = ContextCompat.getColor(context, R.color.highlight_set)
    private val checkColor = ContextCompat.getColor(context, R.color.red_orange)
    private val defaultColor = ContextCompat.getColor(context, R.color.white)

    private val remoteViewTask = RemoteViews(context.packageName, R.layout.widget_row_border)
    private val remoteViewTaskNoMargin = RemoteViews(context.packageName, R.layout.widget_row)
    private val remoteViewTaskImage = RemoteViews(context.packageName, R.layout.widget_row_image)

    private val remoteViewTaskNotifications = RemoteViews(context.packageName, R.layout.widget_checkbox_loop)
    private val remoteViewTaskImages = RemoteViews(context.packageName, R.layout.widget_checkbox_flag)
    private val remoteViewTaskText = RemoteViews(context.packageName, R.layout.widget_checkbox_quote)
    private val remoteViewTaskSubtasks = RemoteViews(context.packageName, R.layout.widget_checkbox_link)

    private val remoteViewTaskEmoji = RemoteViews(context.packageName, R.layout.widget_row_icon_item)
    private val remoteViewTaskEmojiExtra = RemoteViews(context.packageName, R.layout.widget_row_icon_item_extra)

    private val remoteViewTaskRegular = RemoteViews(context.packageName, R.layout.widget_row_space)

    private lateinit var tasksList: ArrayList<Map<String, Any>>
    private var currentId: String = ""
    private var isCategory: Boolean = false

    /**
     * Read once at construction, so categories added later are not recognised until a new factory
     * is created.
     */
    private val categoryIDs: List<String> = TaskRepository.getCategories().map { it.name }

    /**
     * Top padding given to a row that has no badges, in place of the flag image that rows with
     * badges get.
     */
    private val flexPaddingTop = context.resources.getDimensionPixelOffset(R.dimen.list_item_height)

    private var showAll: Boolean = true

    /**
     * Tinted together in applyColors, all with the same completed or full colour.
     */
    private val subTaskViewIds = listOf(
        R.id.widgetSubTaskItem0,
        R.id.widgetSubTaskItem1,
        R.id.widgetSubTaskItem2,
        R.id.widgetSubTaskItem3,
        R.id.widgetSubTaskItem4,
        R.id.widgetSubTaskAudio
    )

    private var hasAudioTasks: Boolean = false

    /**
     * Icon cache keyed by category_type; entries are only added, never removed, so each type's
     * icon is resolved and drawn once per factory.
     */
    private val widgetIcons = LinkedHashMap<String, Bitmap?>()

    override fun onCreate() {
        tasksList = ArrayList()
        // The list must exist before onDataSetChanged clears and refills it.
        taskRepository.refresh()
    }

    override fun onDataSetChanged() {
        currentId = taskRepository.getSelectedPeriod(appWidgetId)
        // When true, each task's own category picks its colour and icon; otherwise every row uses
        // currentId.
        isCategory = categoryIDs.contains(currentId)
        hasAudioTasks = taskRepository.hasAudioTasks()

        for (item in taskRepository.getCategoryData()) {

            val categoryType = item["category_type"] as String

            // Skips category types already cached; a null bitmap is stored too, so a missing
            // drawable is not retried.
            if (!widgetIcons.keys.contains(categoryType)){

                val iconName = taskRepository.getCategoryIcon(categoryType)

                val icon = iconResolver.resolve(iconName)

                val bmp = drawableToBitmap(context, icon)

                widgetIcons[categoryType] = bmp
            }
        }

        showAll = taskRepository.getShowCompleted()

        val tasks = taskRepository.getTasks(currentId)
        // Completed tasks are only counted for ids in the category names; for any other id
        // completedCount stays 0 and every row is treated as open.
        val isTheme = taskRepository.getCategoryNames().contains(currentId)

        tasksList.clear()
        completedCount = 0
        taskCount = 0

        // Counts were reset above, so an empty or null result leaves getCount at 0.
        if (tasks.isNullOrEmpty()) return

        tasksList.addAll(tasks)
        // Assumes completed tasks sit at the end of the list: with 5 tasks and 2 completed,
        // taskCount is 3 and indices 3 and 4 are the completed ones.
        completedCount = if (isTheme) taskRepository.getCompletedCount() else 0
        taskCount = tasksList.size - completedCount

    }

    override fun onDestroy() {
        tasksList.clear()
    }

    override fun getCount(): Int {
        // Completed tasks add one header row before them
        return when {
            // With 5 tasks and 2 completed this gives 6 rows: 3 open, the header, 2 completed.
            showAll && completedCount > 0 -> tasksList.size + headerDelta
            // Completed tasks are hidden, so only the 3 open rows and the header remain, 4 rows.
            completedCount > 0 -> taskCount + headerDelta
            else -> taskCount
        }
    }

    override fun getViewAt(position: Int): RemoteViews {

        val rv: RemoteViews

        // Positions after the header map back one index: with taskCount 3, positions 4 and 5 bind
        // tasks 3 and 4.
        val pos = if (showAll && position > taskCount) {

            rv = RemoteViews(context.packageName, R.layout.widget_light_item)

            position - headerDelta

        } else if (position == taskCount && completedCount > 0) {

            // The header row returns early because it has no task behind it and needs no index
            // shift.
            rv = RemoteViews(context.packageName, R.layout.widget_header_item)
            bind(rv, position, false)
            return rv

        } else {
            // Open tasks keep their position as the list index.
            rv = RemoteViews(context.packageName, R.layout.widget_light_item)
            position
        }

        bind(rv, pos, true)
        return rv
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    /**
     * One layout for task rows and one for the header row.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Ids come from the position alone, so a row's id follows its position and not its task.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    private fun bind(
        rv: RemoteViews,
        position: Int,
        isTask: Boolean = true
    ) {

        val fillInIntent: Intent
        val viewId: Int

        if (!isTask) {

            rv.setTextViewText(R.id.widgetHeaderCount, completedCount.toString())

            // The header shows one of two nested rows depending on whether completed tasks are
            // listed under it.
            rv.removeAllViews(R.id.widgetHeaderContainer)
            rv.addView(
                R.id.widgetHeaderContainer,
                if (showAll) remoteViewTask else remoteViewTaskNoMargin
            )

            // The header click carries an empty TASK_UID, which keeps it apart from task clicks
            // that carry a uid.
            fillInIntent = Intent()
            fillInIntent.putExtra("TASK_UID", "")
            viewId = R.id.widgetHeaderButton

        } else {

            // Clears the badge containers before nested views are added below.
            rv.removeAllViews(R.id.widgetEarthImage)
            rv.removeAllViews(R.id.widgetLoopImage)
            rv.removeAllViews(R.id.widgetFlagImage)
            rv.removeAllViews(R.id.widgetHeaderImage)

            val item = tasksList[position]

            val id = item["uid"] as String
            val title = item["title"] as String
            val hasSubtasks = item["hasSubtasks"] as Boolean
            val hasImages = item["hasImages"] as Boolean
            val isRegular = item["isRegular"] as Boolean
            val isAudio = item["isAudio"] as Boolean
            val notifications = item["notifications"] as String
            val text = item["text"] as String

            // A task with no notifications, subtasks, regular flag, text or images gets top
            // padding instead of the flag image.
            if (notifications.isEmpty() && !hasSubtasks && !isRegular && text.isEmpty() && !hasImages)
                rv.setViewPadding(R.id.widgetBackground, 0, this.flexPaddingTop, 0, 0)
            else {
                rv.setViewPadding(R.id.widgetBackground, 0, 0, 0, 0)
                rv.addView(R.id.widgetFlagImage, remoteViewTaskImage)
            }

            // Same category lookup used for colour and icon, so both always match.
            val category = if (isCategory) taskRepository.getTaskCategory(item) else currentId
            val color = taskRepository.getCategoryColor(category)

            // Null when the category was never cached or its drawable was missing; the row then
            // keeps the icon set by its layout.
            val customIcon = widgetIcons[category]

            if (customIcon != null){

                rv.setImageViewBitmap(R.id.widgetTaskEmoji, customIcon)
            }

            // Audio tasks with an empty title get two emoji views in one container; titled ones
            // get one in another.
            if (isAudio) {

                if (title.isEmpty()) {
                    rv.addView(R.id.widgetEarthImage, remoteViewTaskEmoji)
                    rv.addView(R.id.widgetEarthImage, remoteViewTaskEmojiExtra)
                }
                else
                    rv.addView(R.id.widgetLoopImage, remoteViewTaskEmoji)
            }

            rv.setTextViewText(R.id.widgetLabel, title)
            // Badges are appended in a fixed order: notifications, subtasks, regular, text,
            // images.
            if (notifications.isNotEmpty())
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskNotifications)

            rv.setTextViewText(R.id.widgetLoopAvail, notifications)

            if (hasSubtasks)
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskSubtasks)
            if (isRegular)
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskRegular)

            if (text.isNotEmpty())
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskText)

            if (hasImages)
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskImages)

            // Receives the list index, so an index at or past taskCount is tinted as completed.
            applyColors(position, rv, color)

            fillInIntent = Intent()
            fillInIntent.putExtra("TASK_UID", id)
            viewId = R.id.widgetLabelButton

        }

        // The fill-in intent is merged by the host with the collection's pending intent template,
        // so the handler receives TASK_UID.
        rv.setOnClickFillInIntent(viewId, fillInIntent)
    }

    private fun applyColors(
        position: Int,
        rv: RemoteViews,
        color: Int
    ) {

        val secondColor: Int

        // Completed rows tint icons, label, notification text and check mark all in one colour.
        if (position >= taskCount) {
            for (x in subTaskViewIds)
                rv.setInt(x, "setColorFilter", completedColor)

            rv.setInt(R.id.widgetTaskEmoji, "setColorFilter", completedColor)
            rv.setTextColor(R.id.widgetLabel, completedColor)
            rv.setTextColor(R.id.widgetLoopAvail, completedColor)
            rv.setInt(R.id.widgetTaskCheck, "setColorFilter", completedColor)

            secondColor = completedColor
        }
        else {
            for (x in subTaskViewIds)
                rv.setInt(x, "setColorFilter", fullColor)

            rv.setInt(R.id.widgetTaskEmoji, "setColorFilter", color)
            rv.setTextColor(R.id.widgetLabel, labelColor)
            rv.setTextColor(R.id.widgetLoopAvail, fullColor)
            rv.setInt(R.id.widgetTaskCheck, "setColorFilter", checkColor)

            secondColor = defaultColor
        }

        // Separator tint is the completed colour for completed rows and the default colour for
        // open rows.
        rv.setInt(R.id.widgetTaskSep, "setColorFilter", secondColor)

    }

    private fun drawableToBitmap(context: Context, resId: Int): Bitmap? {
        // A missing drawable yields null, which the icon cache stores as is.
        val drawable: Drawable = ContextCompat.getDrawable(context, resId) ?: return null
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Drawing into bounds equal to the bitmap's size copies the drawable at its intrinsic size
        // without scaling.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
