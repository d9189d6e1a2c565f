package app.widget

import android.content.Intent
import android.widget.RemoteViews

/** A private field of the framework's, read where no public call shows it. */
fun Any.field(name: String): Any? = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOfOrNull { c -> c.declaredFields.find { it.name == name } }
    ?.apply { isAccessible = true }?.get(this)

/** The field name of the first action that the RemoteViews holds for the view viewId. */
fun RemoteViews.actionField(viewId: Int, name: String): Any? = (field("mActions") as List<*>)
    .firstNotNullOfOrNull { if (it!!.field("mViewId") == viewId) it.field(name) else null }

/** The fill-in intent that a row hands to its list's click template for the view viewId. */
fun fillInIntent(row: RemoteViews, viewId: Int) = row.actionField(viewId, "mResponse")?.field("mFillIntent") as Intent?
