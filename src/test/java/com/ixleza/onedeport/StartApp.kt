package com.ixleza.onedeport

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the phone would: Robolectric creates the application named in the manifest,
 * then this launches the manifest's launcher activity and prints the texts its screen shows.
 * Run it with `mvn -B test -Dtest=StartApp`; the default test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        var activity: Activity = Robolectric.buildActivity(type, launch).setup().get()
        // The launcher may hand on to another screen and finish, as a phone would show it.
        shadowOf(activity).nextStartedActivity?.let { next ->
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("Application: ${app.javaClass.name}")
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is EditText) println("  [${view.text.ifEmpty { view.hint ?: "" }}]")
        else if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
