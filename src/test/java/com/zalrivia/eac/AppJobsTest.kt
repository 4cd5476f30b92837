package com.zalrivia.eac

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.net.Uri
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.firebase.messaging.RemoteMessage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ts.mobile.sdk.TransmitSDK
import com.ts.mobile.sdk.TransmitSDKXm
import com.ts.sdk.ui.views.QrCodeAnalyzer
import com.ts.sharedui.arch.DefaultUIViewModel
import com.ts.sharedui.newProcess
import com.ts.sharedui.gcm.FirebaseUpdateTokenIntentService
import com.ts.sharedui.provision.ProvisionJsonData
import com.ts.sharedui.provision.TSAction
import com.ts.sharedui.util.transmitPreferences
import com.zalrivia.eac.act.ContainerActivity
import com.zalrivia.eac.act.LaunchActivity
import com.zalrivia.eac.bound.BoundUserFragment
import com.zalrivia.eac.customs.TransmitInit
import com.zalrivia.eac.customs.TransmitInit.getPref
import com.zalrivia.eac.enroll.BindSuccessFragment
import com.zalrivia.eac.enroll.ConnectionUrl
import com.zalrivia.eac.enroll.EnrollFragment
import com.zalrivia.eac.push.PushService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber
import java.nio.ByteBuffer

/** The app's jobs, from its start, with the SDK stand-in as the sign-in server. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    private val sdk: TransmitSDKXm get() = TransmitSDK.getInstance()

    @Test
    fun enrollByQrCode() {
        val container = StartTest.start(null)
        serverEnrolls("alice")
        val enroll = container.fcm.findCurrentFragment() as EnrollFragment

        QrCodeAnalyzer(enroll.qrScannerView).analyze(frame(LINK))
        assertEquals(container.getString(R.string.enroll_verifying_qr), enroll.floatingView.text.toString())
        ShadowLooper.idleMainLooper()

        val pref = container.getPref()
        assertEquals(listOf("https://auth.example:8443", "eac", "tid", "tval", "corp"),
            listOf("connection_url", "connection_app", "connection_token_name", "connection_token", "realm").map { pref.getString(it, null) })
        assertEquals("https://auth.example:8443", sdk.connectionSettings.serverAddress)
        val request = sdk.server.requests.first { it.kind == "anonymous" }
        assertEquals("enrol" to "T1", request.policyId to request.params.getString("ticket"))
        assertTrue(container.transmitPreferences.contains(ProvisionJsonData.PrefKeysProvision.KEY_PROVISION_COMMAND))
        assertEquals("alice", container.viewModel.userId)
        assertEquals("logout", sdk.server.requests.last().kind)
        assertTrue(container.fcm.findCurrentFragment() is BindSuccessFragment)
    }

    @Test
    fun startWithBoundUserShowsBoundUserScreen() {
        val app = RuntimeEnvironment.getApplication()
        storeBoundUser(app)
        val container = StartTest.start(null)
        assertTrue(container.fcm.findCurrentFragment() is BoundUserFragment)
        // the progress indicator asked for twice stays shown
        repeat(2) { container.requestActivityIndicator(true, null) }
        assertEquals(View.VISIBLE, container.findViewById<View>(R.id.pbView).visibility)
    }

    @Test
    fun permissionsAskedOneAtATime() {
        val cameraAsked = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { if (message.startsWith("startScan")) cameraAsked += message }
        })
        val granted = StartTest.start(null)
        val asked = answerPermissions(granted, grantCamera = true)
        assertEquals(granted.PERMISSIONS_LIST.toSet(), asked.toSet())
        assertEquals(granted.PERMISSIONS_LIST.size, asked.size)
        assertEquals(emptyList<String>(), snackbars(granted.window.decorView))
        // the scanner asks CameraX for the back camera, which this host has not
        for (i in 0 until 200) if (cameraAsked.isEmpty()) ShadowLooper.idleMainLooper().also { Thread.sleep(50) }
        Timber.uprootAll()
        assertEquals(listOf("startScan: no camera"), cameraAsked.map { it.lines().first() }.distinct())

        shadowOf(granted.application).denyPermissions(Manifest.permission.CAMERA)
        val denied = StartTest.start(null)
        answerPermissions(denied, grantCamera = false)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(denied.getString(R.string.ts_authenticator_otp_error_qr_permission)), snackbars(denied.window.decorView))
        denied.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        assertTrue(denied.isFinishing)
    }

    @Test
    fun enrollFromLink() {
        // a link that can't be read is only logged
        assertTrue(StartTest.start(LINK.substringBefore("?")).fcm.findCurrentFragment() is EnrollFragment)
        serverEnrolls("alice")
        assertTrue(StartTest.start(LINK).fcm.findCurrentFragment() is BindSuccessFragment)
        // a link opened while the app is open is ignored, and the launcher closes
        assertTrue(Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup().get().isFinishing)

        RuntimeEnvironment.getApplication().getPref().edit().clear().commit()
        sdk.clearAllData()
        assertTrue(StartTest.start("https://links.example/?link=$LINK").fcm.findCurrentFragment() is BindSuccessFragment)
        assertEquals(2, sdk.server.requests.count { it.kind == "anonymous" && it.params.getString("ticket") == "T1" })
    }

    @Test
    fun enrollErrorsAreReported() {
        val container = StartTest.start(null)
        val enroll = container.fcm.findCurrentFragment() as EnrollFragment
        fun scan(text: String): List<String> {
            QrCodeAnalyzer(enroll.qrScannerView).analyze(frame(text))
            ShadowLooper.idleMainLooper()
            return snackbars(container.window.decorView)
        }
        fun failed(prefix: Int, reason: Int) = container.getString(prefix, container.getString(reason))

        // links without a query, or whose token has no ':', are no enrollment links
        for (link in listOf(LINK.substringBefore("?"), LINK.replace("tid:tval", "tid")))
            assertEquals(false to null, ConnectionUrl.validateQrScheme(link) to ConnectionUrl.create(link))
        // no enrollment link, and one without its ticket
        for (text in listOf("hello", LINK.replace("&ticket=T1", "")))
            assertEquals(listOf(container.getString(R.string.enroll_invalid_qr)), scan(text).distinct())
        assertEquals(0, sdk.server.requests.count { it.kind == "anonymous" })
        assertTrue(scan(LINK.replace("https:", "ftp:")).contains(failed(R.string.enroll_enrollment_failed, R.string.sa_error_connection)))
        assertTrue(scan(LINK).contains(failed(R.string.enroll_enrollment_failed, R.string.sa_error_policy_rejection)))
        serverEnrolls(null)
        assertTrue(scan(LINK).contains(failed(R.string.error_logout_failed, R.string.sa_error_control_flow_expired)))
        assertTrue(container.fcm.findCurrentFragment() is EnrollFragment)
    }

    @Test
    fun bindSuccessScreen() {
        val container = enrolled()
        val success = container.fcm.findCurrentFragment() as BindSuccessFragment
        val view = success.requireView()
        assertEquals(container.getString(R.string.bind_scuccess_onboarding_completed), success.toolbarView.title)
        assertEquals(container.getString(R.string.bind_scuccess_user_bound), view.findViewById<TextView>(R.id.tv_success_message).text)
        assertTrue(view.findViewById<ImageView>(R.id.iv_success_icon).drawable != null)
        val logo = view.findViewById<ImageView>(R.id.iv_success_org_logo).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        assertEquals("https://logo.example/org.png", logo.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(logo))

        container.onBackPressed()
        assertTrue(!container.isFinishing && container.fcm.findCurrentFragment() === success)
        view.findViewById<Button>(R.id.btn_success_continue).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(container.fcm.findCurrentFragment() is BoundUserFragment)
    }

    @Test
    fun boundUserRunsProvisionActions() {
        val app = RuntimeEnvironment.getApplication()
        storeBoundUser(app)
        val container = StartTest.start(null)
        TransmitInit.init(app, ConnectionUrl.create(LINK)!!)
        sdk.server.totpGenerators.add("alice/otp")
        sdk.server.policies["qr"] = null
        ShadowLooper.idleMainLooper()
        val view = container.fcm.findCurrentFragment()!!.requireView()
        assertEquals("Alice Example", view.findViewById<TextView>(R.id.tv_bound_user).text)

        for (button in listOf(R.id.btn_settings, R.id.btn_offline_login, R.id.btn_qr_login)) {
            view.findViewById<Button>(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        assertEquals(listOf("configuration" to "config", "totp" to "offline_logon", "authenticate" to "qr_login"),
            sdk.server.requests.drop(1).map { it.kind to (it.clientContext["ts_action"] as TSAction).key })
        assertEquals(listOf(container.getString(R.string.sa_action_error_general)), snackbars(container.window.decorView).distinct())
        // the toolbar's back arrow does what back does: it leaves the app
        val toolbar = (container.fcm.findCurrentFragment() as BoundUserFragment).toolbarView
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        assertTrue(container.isFinishing)
    }

    @Test
    fun pushedApprovalOpensContainerAndApproves() {
        val app = RuntimeEnvironment.getApplication()
        enrolled()
        // a new process: the SDK reads what the device stored, and MainApp's start initializes it from the stored connection
        TransmitSDK.setApplicationContext(app)
        TransmitInit.init(app)
        val service = Robolectric.setupService(PushService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("eac").setData(mapOf("push_type" to "approve", "title" to "Sign in?",
            "body" to "Approve login", "user_id" to "alice")).build())
        ShadowLooper.idleMainLooper()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Approve login\nalice", shadowOf(notification).contentText)
        val intent = shadowOf(notification.contentIntent).savedIntent
        ContainerActivity.isAlive = false
        newProcess()
        val container = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("approvals-push" to "alice", sdk.server.requests.last().let { it.kind to it.userId })
        assertTrue(DefaultUIViewModel.hasActiveSession)
        assertEquals(null, shadowOf(container).lastRequestedPermission)
    }

    @Test
    fun newPushTokenReachesSdk() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupService(PushService::class.java).onNewToken("token-1")
        ShadowLooper.idleMainLooper()
        assertEquals("token-1", sdk.pushToken)
        FirebaseUpdateTokenIntentService.newInstance(app)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    /** Enrolls by the link and returns the container showing the bind-success screen. */
    private fun enrolled(): ContainerActivity {
        serverEnrolls("alice")
        return StartTest.start(LINK).also { assertTrue(it.fcm.findCurrentFragment() is BindSuccessFragment) }
    }

    /** What an enrolled device stores: the user, the provision, the SDK's binding. */
    private fun storeBoundUser(app: Application) {
        DefaultUIViewModel.userId(app, "alice")
        ProvisionJsonData.promise(JSONObject(PROVISION), app)
        app.getSharedPreferences("ts_sdk_device", Context.MODE_PRIVATE).edit().putStringSet("bound_users", setOf("alice")).commit()
        TransmitSDK.setApplicationContext(app)
    }

    /** Answers each permission request in turn; returns the permissions asked. */
    private fun answerPermissions(container: ContainerActivity, grantCamera: Boolean): List<String> {
        val asked = mutableListOf<String>()
        var request = shadowOf(container).lastRequestedPermission
        while (request != null) {
            val permission = request.requestedPermissions.single()
            asked += permission
            val granted = grantCamera && permission == Manifest.permission.CAMERA
            if (granted) shadowOf(container.application).grantPermissions(permission)
            // as the system answers: through dispatchActivityResult, which ends the pending request
            shadowOf(container).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) 0 else -1)))
            request = shadowOf(container).lastRequestedPermission.takeIf { it !== request }
        }
        return asked
    }

    private fun serverEnrolls(user: String?) {
        sdk.server.policies["enrol"] = JSONObject(PROVISION)
        user?.let { sdk.server.bindsUser["enrol"] = it }
    }

    companion object {
        const val LINK = "tseac://v1:enrol:https://tid:tval@auth.example:8443/corp?aid=eac&ticket=T1"
        const val PROVISION = """{"commands":[{"command":"provision","user_association":{"user_name":"alice",
            "display_user_name":"Alice Example","branding":{"organization_logo":"https://logo.example/org.png"},
            "actions":[{"key":"qr_login","policy_id":"qr"},{"key":"offline_logon","generator_name":"otp"},
            {"key":"config","policy_id":"config"}]}}]}"""

        /** A camera frame (YUV, luminance only, rows [stride] bytes apart) showing a QR code of [text], or nothing. */
        fun frame(text: String?, format: Int = ImageFormat.YUV_420_888, stride: Int = 240): ImageProxy {
            val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 240, 240) }
            val luminance = ByteArray(stride * 240) { if (it % stride < 240 && matrix?.get(it % stride, it / stride) == true) 0 else -1 }
            val plane = object : ImageProxy.PlaneProxy {
                override fun getRowStride() = stride
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
            }
            return object : ImageProxy {
                override fun close() = Unit
                override fun getCropRect() = Rect(0, 0, 240, 240)
                override fun setCropRect(rect: Rect?) = Unit
                override fun getFormat() = format
                override fun getHeight() = 240
                override fun getWidth() = 240
                override fun getPlanes() = arrayOf(plane)
                override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
                override fun getImage() = null
            }
        }

        /** The texts of the snackbars on screen. */
        fun snackbars(view: View): List<String> =
            if (view.id == R.id.snackbar_text) listOf((view as TextView).text.toString())
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { snackbars(group.getChildAt(it)) } } ?: emptyList()
    }
}
