/*
 * Robolectric tests of the container activity hosting app and SDK screens, of the permission
 * manager asking one permission at a time and reporting once, and of the QR analyzer feeding a
 * scanner view's listener. Each step that changes fragments is followed by idle(), which runs the
 * main looper's queued work before the asserts.
 */
package com.ts.sharedui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.ImageFormat
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.test.platform.app.InstrumentationRegistry
import com.ts.sdk.ui.views.QrCodeAnalyzer
import com.ts.sdk.ui.views.QrScannerView
import com.ts.sharedui.arch.DefaultUIPermissionManager
import com.zalrivia.eac.AppJobsTest.Companion.frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The container activity, the permission manager, the QR scanner. */
@RunWith(RobolectricTestRunner::class)
class ContainerTest {

    @Test
    fun hostsSdkScreensAndRestoresLastAppScreen() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val host = controller.get()
        val appScreen = AppScreen()
        // The app screen is shown first, so the container has one to come back to.
        host.switchScreen(appScreen)
        val sdkScreen = SdkScreen()
        host.requestAddFragment(sdkScreen)
        idle()
        assertSame(sdkScreen, host.fcm.findCurrentFragment())
        // The SDK screen is current and sits in the root view container.
        assertEquals(R.id.rootView, sdkScreen.id)
        host.onBackPressed()
        // SdkScreen returns true from onBackPressed, so it counts the press and the activity does
        // not finish.
        assertTrue(sdkScreen.backPresses == 1 && !host.isFinishing)

        val dialog = DialogFragment()
        host.requestAddDialogFragment(dialog)
        idle()
        assertTrue(dialog.isAdded)
        host.requestRemoveDialogFragment(dialog)
        idle()
        assertFalse(dialog.isAdded)

        // asked again while it shows, it stays
        repeat(2) { host.requestActivityIndicator(true, null) }
        // The indicator is taken as the decor view's last child, whose first child is a progress
        // bar.
        val indicator = (host.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) }
        assertTrue(indicator.visibility == View.VISIBLE && (indicator as ViewGroup).getChildAt(0) is ProgressBar)
        host.requestActivityIndicator(false, null)
        assertEquals(View.GONE, indicator.visibility)

        host.requestRemoveAllFragments()
        idle()
        val restored = host.fcm.findCurrentFragment()
        // Removing all SDK screens brings back an AppScreen, but a new instance rather than the
        // one passed to switchScreen.
        assertTrue(restored is AppScreen && restored !== appScreen)

        val recreated = controller.recreate().get()
        recreated.requestReplaceFragment(SdkScreen())
        recreated.requestRemoveAllFragments()
        idle()
        // After recreation the container still returns to an AppScreen once SDK screens are
        // removed.
        assertTrue(recreated.fcm.findCurrentFragment() is AppScreen)

        // created in persistable mode, it still sets up once
        val persistable = Robolectric.buildActivity(HostActivity::class.java).get()
        // Creating with a PersistableBundle goes through the other onCreate overload;
        // onCreateActivity must still run exactly once.
        InstrumentationRegistry.getInstrumentation().callActivityOnCreate(persistable, null, PersistableBundle())
        assertEquals(1, persistable.creations)
    }

    @Test
    fun permissionManagerAsksOneAtATime() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Camera is granted beforehand, so it must never be asked.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val reports = mutableListOf<Pair<List<String>, List<String>>>()
        // Granted names are sorted so the report compares in a fixed order.
        val manager = DefaultUIPermissionManager(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS)) { granted, denied -> reports += granted.sorted() to denied }

        val asked = mutableListOf<String>()
        manager.requestPermissions()
        // The second call must not start a parallel round: each pass sees one permission not asked
        // before.
        manager.requestPermissions()
        while (reports.isEmpty()) {
            val request = shadowOf(activity).lastRequestedPermission
            val permission = request.requestedPermissions.single()
            assertFalse(permission in asked)
            asked += permission
            // A result under another request code is ignored, so no new request follows.
            manager.onRequestPermissionsResult(request.requestCode + 1, arrayOf(permission), intArrayOf(0))
            assertSame(request, shadowOf(activity).lastRequestedPermission)
            // the system's answer ends the pending request before the manager hears of it
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, Intent())
            val granted = permission == Manifest.permission.RECORD_AUDIO
            // Only RECORD_AUDIO is answered with 0, granted; READ_CONTACTS gets -1, denied.
            manager.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(if (granted) 0 else -1))
        }
        assertEquals(setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS), asked.toSet())
        // Exactly one report: CAMERA and RECORD_AUDIO granted, READ_CONTACTS denied.
        assertEquals(listOf(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) to listOf(Manifest.permission.READ_CONTACTS)), reports)
    }

    @Test
    fun scannerDeliversBase64OnceAndRefreshesHint() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val calls = mutableListOf<String>()
        val view = QrScannerView(host).apply {
            defaultHint = "aim"
            setListener(host, object : QrScannerView.Listener {
                override fun onNewHint(view: QrScannerView, hint: String?) { calls += "hint $hint" }
                override fun onAcquisitionComplete(view: QrScannerView, response: String) { calls += "code $response" }
                override fun onAcquisitionError(view: QrScannerView, error: Exception) { calls += "error" }
            })
        }
        val analyzer = QrCodeAnalyzer(view)
        analyzer.analyze(frame("hello"))
        analyzer.analyze(frame(null))
        analyzer.analyze(frame("hello", ImageFormat.JPEG))
        // a camera whose rows are longer than the image is wide
        analyzer.analyze(frame("wide", stride = 256))
        // Each code arrives Base64 encoded, after a null hint; the null frame gives the default
        // hint, the JPEG frame adds nothing, and the frame with a 256 stride still decodes.
        assertEquals(listOf("hint null", "code aGVsbG8=", "hint aim", "hint null", "code d2lkZQ=="), calls)
    }
}
