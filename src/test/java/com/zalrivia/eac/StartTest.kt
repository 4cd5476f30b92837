package com.zalrivia.eac

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ts.sharedui.newProcess
import com.zalrivia.eac.act.ContainerActivity
import com.zalrivia.eac.act.LaunchActivity
import com.zalrivia.eac.frag.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app's start, as the README runs it: the launcher, then what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsEnrollmentScreen() {
        val container = start(null)
        val screen = screenOf(container)
        println(screen)
        assertEquals(true, screen.contains("enrollment_screen"))
        assertEquals(true, screen.contains(container.getString(R.string.enroll_hint_scan)))
    }

    companion object {
        /** Opens the launcher (with [link] as its data), then the container activity it starts. */
        fun start(link: String?): ContainerActivity {
            ContainerActivity.isAlive = false
            newProcess()
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).setData(link?.let(Uri::parse))).setup().get()
            val next = shadowOf(launch).nextStartedActivity
            val container = Robolectric.buildActivity(ContainerActivity::class.java, next).setup().get()
            ShadowLooper.idleMainLooper()
            return container
        }

        /** The current screen's fragment and layout, then the views and texts shown. */
        fun screenOf(container: ContainerActivity): String {
            val fragment = container.fcm.findCurrentFragment() as? BaseFragment
            val layout = fragment?.let { container.resources.getResourceEntryName(it.provideLayoutView()) }
            return "Screen: ${fragment?.javaClass?.simpleName} (layout $layout)\n" + describe(container.window.decorView)
        }

        /** The views and texts shown, one line each, indented by depth. */
        fun describe(view: View, depth: Int = 0): String {
            if (view.visibility != View.VISIBLE) return ""
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
            val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
            val line = "  ".repeat(depth) + view.javaClass.simpleName + (if (name.isEmpty()) "" else " #$name") + text + "\n"
            return line + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).joinToString("") { describe(group.getChildAt(it), depth + 1) } } ?: "")
        }
    }
}
