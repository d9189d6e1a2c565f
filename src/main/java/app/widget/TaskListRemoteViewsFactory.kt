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

    private val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

    private val taskRepository = TaskRepository(context)
    private val iconResolver = IconResolver()

    private var taskCount: Int = 0
    private var completedCount: Int = 0
    private val headerDelta: Int = 1

    private val fullColor = ContextCompat.getColor(context, R.color.gauge_full)
    private val emptyColor = ContextCompat.getColor(context, R.color.text_secondary)
    private val activeColor = ContextCompat.getColor(context, R.color.highlight_set)
    private val dimmedColor = ContextCompat.getColor(context, R.color.red_orange)
    private val defaultColor = ContextCompat.getColor(context, R.color.white)

    private val remoteViewTask = RemoteViews(context.packageName, R.layout.widget_row_border)
    private val remoteViewTaskNoMargin = RemoteViews(context.packageName, R.layout.widget_row)
    private val remoteViewTaskImage = RemoteViews(context.packageName, R.layout.widget_row_image)

    private val remoteViewTaskLoop = RemoteViews(context.packageName, R.layout.widget_checkbox_loop)
    private val remoteViewTaskFlag = RemoteViews(context.packageName, R.layout.widget_checkbox_flag)
    private val remoteViewTaskHeader = RemoteViews(context.packageName, R.layout.widget_checkbox_quote)
    private val remoteViewTaskLink = RemoteViews(context.packageName, R.layout.widget_checkbox_link)

    private val remoteViewTaskEmoji = RemoteViews(context.packageName, R.layout.widget_row_icon_item)
    private val remoteViewTaskEmojiExtra = RemoteViews(context.packageName, R.layout.widget_row_icon_item_extra)

    private val remoteViewTaskMargin = RemoteViews(context.packageName, R.layout.widget_row_space)

    private lateinit var tasksList: ArrayList<Map<String, Any>>
    private var currentId: String = ""
    private var isCategory: Boolean = false

    private val categoryIDs: List<String> = TaskRepository.getCategories().map { it.name }

    private val flexPaddingTop = context.resources.getDimensionPixelOffset(R.dimen.list_item_height)

    private var showAll: Boolean = true

    private val hiddenViewIds = listOf(
        R.id.widgetSubTaskItem0,
        R.id.widgetSubTaskItem1,
        R.id.widgetSubTaskItem2,
        R.id.widgetSubTaskItem3,
        R.id.widgetSubTaskItem4,
        R.id.widgetSubTaskAudio
    )

    private var hasSyncedData: Boolean = false

    private val widgetIcons = LinkedHashMap<String, Bitmap?>()

    override fun onCreate() {
        tasksList = ArrayList()
        taskRepository.refresh()
    }

    override fun onDataSetChanged() {
        currentId = taskRepository.getSelectedPeriod(appWidgetId)
        isCategory = categoryIDs.contains(currentId)
        hasSyncedData = taskRepository.hasAudioTasks()

        for (item in taskRepository.getCategoryData()) {

            val raw = item["category_type"] as String

            // Icons are cached per category type across refreshes, so each is resolved and
            // rasterised only once per factory.
            if (!widgetIcons.keys.contains(raw)){

                val iconName = taskRepository.getCategoryIcon(raw)

                val icon = iconResolver.resolve(iconName)

                val bmp = drawableToBitmap(context, icon)

                // A null bitmap is cached too, so a missing drawable is not looked up again on
                // later refreshes.
                widgetIcons[raw] = bmp
            }
        }

        showAll = taskRepository.getShowCompleted()

        val raw = taskRepository.getTasks(currentId)
        val isTheme = taskRepository.getCategoryNames().contains(currentId)

        tasksList.clear()
        completedCount = 0
        taskCount = 0

        // Counts are reset before this return so an empty or null result shows zero rows rather
        // than stale ones.
        if (raw.isNullOrEmpty()) return

        tasksList.addAll(raw)
        // Completed tasks are counted only for theme periods; otherwise every task is treated as
        // open and no header row is shown.
        completedCount = if (isTheme) taskRepository.getCompletedCount() else 0
        // The completed tasks are taken to be the tail of tasksList, so open tasks occupy indexes
        // 0 until taskCount.
        taskCount = tasksList.size - completedCount

    }

    override fun onDestroy() {
        tasksList.clear()
    }

    override fun getCount(): Int {
        // Completed tasks add one header row before them
        return when {
            showAll && completedCount > 0 -> tasksList.size + headerDelta
            // Without showAll the completed tasks are hidden, leaving only the open tasks plus the
            // header row that shows their count.
            completedCount > 0 -> taskCount + headerDelta
            else -> taskCount
        }
    }

    override fun getViewAt(position: Int): RemoteViews {

        val rv: RemoteViews

        // With showAll, rows 0..taskCount-1 are open tasks, row taskCount is the header, and later
        // rows map back one to tasksList; e.g. taskCount 3, completedCount 2: row 4 binds
        // tasksList[3].
        val pos = if (showAll && position > taskCount) {

            rv = RemoteViews(context.packageName, R.layout.widget_light_item)

            position - headerDelta

        } else if (position == taskCount && completedCount > 0) {

            rv = RemoteViews(context.packageName, R.layout.widget_header_item)
            bind(rv, position, false)
            return rv

        } else {
            rv = RemoteViews(context.packageName, R.layout.widget_light_item)
            position
        }

        bind(rv, pos, true)
        return rv
    }

    /**
     * Returning null lets the launcher use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    /**
     * Two layouts are returned: the task row and the completed header.
     */
    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Ids are row positions, so they stay stable only while the list order and counts stay the
     * same between refreshes.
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

            rv.removeAllViews(R.id.widgetHeaderContainer)
            rv.addView(
                R.id.widgetHeaderContainer,
                if (showAll) remoteViewTask else remoteViewTaskNoMargin
            )

            fillInIntent = Intent()
            // The header click carries an empty uid so the receiver can tell it apart from a task
            // row.
            fillInIntent.putExtra("TASK_UID", "")
            viewId = R.id.widgetHeaderButton

        } else {

            // RemoteViews for a row reuse the same child containers, so they are emptied first to
            // avoid stacking badges from earlier binds.
            rv.removeAllViews(R.id.widgetEarthImage)
            rv.removeAllViews(R.id.widgetLoopImage)
            rv.removeAllViews(R.id.widgetFlagImage)
            rv.removeAllViews(R.id.widgetHeaderImage)

            val item = tasksList[position]

            val id = item["uid"] as String
            val title = item["title"] as String
            val isLoop = item["hasSubtasks"] as Boolean
            val isFlag = item["hasImages"] as Boolean
            val isQuote = item["isRegular"] as Boolean
            val isEarth = item["isAudio"] as Boolean
            val notes = item["notifications"] as String
            val loop = item["text"] as String

            // Rows with no badges get top padding instead of the image strip, keeping the title
            // aligned with badged rows.
            if (notes.isEmpty() && !isLoop && !isQuote && loop.isEmpty() && !isFlag)
                rv.setViewPadding(R.id.widgetBackground, 0, this.flexPaddingTop, 0, 0)
            else {
                rv.setViewPadding(R.id.widgetBackground, 0, 0, 0, 0)
                rv.addView(R.id.widgetFlagImage, remoteViewTaskImage)
            }

            // In a category period the colour and icon come from each task's own category;
            // otherwise every row uses the selected period.
            val raw = if (isCategory) taskRepository.getTaskCategory(item) else currentId
            val color = taskRepository.getCategoryColor(raw)

            val customIcon = widgetIcons[raw]

            // With no cached bitmap the emoji view keeps whatever image its layout supplies.
            if (customIcon != null){

                rv.setImageViewBitmap(R.id.widgetTaskEmoji, customIcon)
            }

            if (isEarth) {

                // Audio tasks without a title show two emoji views in place of the label area;
                // titled ones show one beside the label.
                if (title.isEmpty()) {
                    rv.addView(R.id.widgetEarthImage, remoteViewTaskEmoji)
                    rv.addView(R.id.widgetEarthImage, remoteViewTaskEmojiExtra)
                }
                else
                    rv.addView(R.id.widgetLoopImage, remoteViewTaskEmoji)
            }

            rv.setTextViewText(R.id.widgetLabel, title)
            if (notes.isNotEmpty())
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskLoop)

            rv.setTextViewText(R.id.widgetLoopAvail, notes)

            if (isLoop)
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskLink)
            if (isQuote)
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskMargin)

            if (loop.isNotEmpty())
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskHeader)

            if (isFlag)
                rv.addView(R.id.widgetHeaderImage, remoteViewTaskFlag)

            applyColors(position, rv, color)

            fillInIntent = Intent()
            fillInIntent.putExtra("TASK_UID", id)
            viewId = R.id.widgetLabelButton

        }

        rv.setOnClickFillInIntent(viewId, fillInIntent)
    }

    private fun applyColors(
        position: Int,
        rv: RemoteViews,
        color: Int
    ) {

        val secondColor: Int

        // Positions at or past taskCount are completed tasks and are drawn in the highlight
        // colour.
        if (position >= taskCount) {
            for (x in hiddenViewIds)
                rv.setInt(x, "setColorFilter", activeColor)

            rv.setInt(R.id.widgetTaskEmoji, "setColorFilter", activeColor)
            rv.setTextColor(R.id.widgetLabel, activeColor)
            rv.setTextColor(R.id.widgetLoopAvail, activeColor)
            rv.setInt(R.id.widgetTaskCheck, "setColorFilter", activeColor)

            secondColor = activeColor
        }
        else {
            for (x in hiddenViewIds)
                rv.setInt(x, "setColorFilter", fullColor)

            rv.setInt(R.id.widgetTaskEmoji, "setColorFilter", color)
            rv.setTextColor(R.id.widgetLabel, emptyColor)
            rv.setTextColor(R.id.widgetLoopAvail, fullColor)
            rv.setInt(R.id.widgetTaskCheck, "setColorFilter", dimmedColor)

            secondColor = defaultColor
        }

        rv.setInt(R.id.widgetTaskSep, "setColorFilter", secondColor)

    }

    /**
     * Returns null when the resource yields no drawable; the bitmap takes the drawable's intrinsic
     * size.
     */
    private fun drawableToBitmap(context: Context, resId: Int): Bitmap? {
        val drawable: Drawable = ContextCompat.getDrawable(context, resId) ?: return null
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
