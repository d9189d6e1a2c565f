/*
 * Tests AppWidgetDatabase in two ways: through the habits service, and by opening a file left at
 * version 1. Habit rows come straight from the habits table. The version 1 file is migrated to
 * version 2 and keeps its rows. Each test starts from a cleared single instance.
 */
package ru.alterex.planner.data.db

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.widget.FrameLayout
import android.widget.TextView
import app.widget.fillInIntent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.alterex.planner.appWidget.HabitsService
import todo.list.tasks.planner.calendar.reminder.R
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppWidgetDatabaseTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Room refuses queries on the main thread, where Robolectric runs the test. */
    private fun <T> offMain(block: () -> T): T {
        var result: T? = null
        // The calling thread blocks on join until the block ends, so result is set before it is
        // read.
        thread { result = block() }.join()
        return result!!
    }

    @Before
    fun freshInstance() {
        // The single instance outlives a test's files in Robolectric's shared sandbox.
        AppWidgetDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun habitRowsComeFromTheDatabase() {
        val factory = Robolectric.setupService(HabitsService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1))
        factory.onCreate()
        offMain { factory.onDataSetChanged() }
        // An empty database gives no rows.
        assertEquals(0, factory.count)

        offMain {
            val db = AppWidgetDatabase.getDatabase(context)!!.openHelper.writableDatabase
            // Rows go in through raw SQL, because HabitDao only reads.
            db.execSQL("INSERT INTO habits (uid, title) VALUES (?, ?), (?, ?)", arrayOf("h1", "Run", "h2", "Read"))
            // onDataSetChanged has to run again, since the factory holds only the rows it read
            // last.
            factory.onDataSetChanged()
        }
        assertEquals(2, factory.count)
        val row = factory.getViewAt(1)
        assertEquals("Read", row.apply(context, FrameLayout(context)).findViewById<TextView>(R.id.habitTitle).text.toString())
        // Row 1's fill-in intent carries its habit's uid for the widget's click template.
        assertEquals("h2", fillInIntent(row, R.id.habitTitle)!!.getStringExtra("uid"))
    }

    @Test
    fun versionOneFileIsUpgraded() {
        // The file is placed where getDatabase looks for it, so getDatabase opens this prepared
        // version 1 file.
        val file = context.getDatabasePath("AppWidgetData").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // The version 1 tasks table lacks next_date, time and weekday.
            it.execSQL("CREATE TABLE tasks (uid TEXT NOT NULL, PRIMARY KEY(uid))")
            it.execSQL("CREATE TABLE habits (uid TEXT NOT NULL, title TEXT, PRIMARY KEY(uid))")
            it.execSQL("INSERT INTO tasks (uid) VALUES ('t1')")
            it.version = 1
        }

        val db = AppWidgetDatabase.getDatabase(context)!!
        offMain {
            // Opening the helper runs the migration; the old row is still there, and its new
            // columns read null.
            db.openHelper.readableDatabase.query("SELECT uid, next_date, time, weekday FROM tasks").use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals("t1", it.getString(0))
                assertEquals(null, it.getString(1))
            }
        }
        // The file now reports version 2.
        assertEquals(2, db.openHelper.readableDatabase.version)
    }
}
