package com.torvoto.loveinasia

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host's part of the start, as Android would do it: the manifest's Application is created, then its
 * launcher activity; the screen it shows is printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity comes from the manifest, as the system finds it, not from a class
        // named here.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start and resume, so the views shown exist.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println(activity.javaClass.simpleName + " shows:")
        print(activity.findViewById(android.R.id.content), "  ")
    }

    private fun print(view: View, indent: String) {
        val id = if (view.id == View.NO_ID) "" else " @id/" + view.resources.getResourceEntryName(view.id)
        // INVISIBLE and GONE both print as hidden.
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        println(indent + view.javaClass.simpleName + id + shown)
        if (view is ViewGroup) {
            (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
        }
    }
}
