package ru.alterex.planner

import android.app.Activity

/**
 * Stand-in for the app's main screen, which these sources do not hold: the widgets' clicks open it.
 */
class MainActivity : Activity()
