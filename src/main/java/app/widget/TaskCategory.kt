package app.widget

/**
 * A built-in period: its stored name, the string resource of its title and its colour ("#AARRGGBB").
 */
data class TaskCategory(val name: String, val title: Int, val color: String)
