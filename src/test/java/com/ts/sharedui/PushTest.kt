/*
 * Drives BaseFirebasePushService through the Push subclass with hand-built RemoteMessages, then
 * inspects the notifications that Robolectric's NotificationManager shadow holds and the
 * activities that get started. A message the SDK reads becomes a notification on one channel whose
 * tap opens HostActivity with the payload. Any other message is shown as the app's own, on another
 * channel, with no tap intent. Push's two flags switch auto-invocation on and strip the parsed
 * payload. The payload helpers on Intent are checked on their own, and DebugApp is used to check
 * the planted trees and the SDK log forwarded to Timber.
 */
package com.ts.sharedui

import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.ts.mobile.sdk.MobileApprovePushRequestPayload
import com.ts.sharedui.arch.DefaultUIApplication
import com.ts.sharedui.arch.DefaultUIDebugTree
import com.ts.sharedui.arch.DefaultUITimberTree
import com.ts.sharedui.gcm.BaseFirebasePushService
import com.ts.sharedui.gcm.MobileApprovePushRequestPayloadSerializable
import com.ts.sharedui.gcm.addPayload
import com.ts.sharedui.gcm.getPayload
import com.ts.sharedui.gcm.passPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import timber.log.Timber

/** The push service base and the application base. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read reflects the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun sdkAndAppNotifications() {
        val service = Robolectric.setupService(Push::class.java)
        service.onMessageReceived(message(mapOf("push_type" to "approve", "title" to "Sign in?", "body" to "Approve login", "user_id" to "alice")))
        // This message has no push_type, so it is handled as the app's own.
        service.onMessageReceived(message(mapOf("title" to "News", "body" to "Hello")))
        // Runs the work queued on the main looper; the notifications are read only after that.
        idle()

        // Sorting by channel id in descending order puts payload_notification ahead of
        // custom_notification, so the destructuring order does not depend on posting order.
        val (sdkOne, appOne) = notifications.sortedByDescending { it.channelId }
        // The SDK notification's text is the body, then the user id on a new line.
        assertEquals(listOf("payload_notification", "Sign in?", "Approve login\nalice"),
            listOf(sdkOne.channelId, shadowOf(sdkOne).contentTitle, shadowOf(sdkOne).contentText))
        // The tap intent targets targetActivity and carries the approval payload, which getPayload
        // reads back.
        val intent = shadowOf(sdkOne.contentIntent).savedIntent
        assertEquals(HostActivity::class.java.name to "alice", intent.component!!.className to intent.getPayload()!!.userId())
        // The app's own notification has a null contentIntent.
        assertEquals(listOf("custom_notification", "News", "Hello", null),
            listOf(appOne.channelId, shadowOf(appOne).contentTitle, shadowOf(appOne).contentText, appOne.contentIntent))
        // SDK notifications are posted at maximum priority.
        assertEquals(NotificationCompat.PRIORITY_MAX, sdkOne.priority)
    }

    @Test
    fun autoInvokesWhenTargetIsResumed() {
        // Sets up and resumes the target activity first, because auto-invocation is checked
        // against a resumed target.
        Robolectric.buildActivity(HostActivity::class.java).setup()
        val service = Robolectric.setupService(Push::class.java).apply { autoInvoke = true }
        // an OTP message is no approval: it starts the target without one
        service.onMessageReceived(message(mapOf("push_type" to "otp", "user_id" to "bob")))
        idle()
        // nextStartedActivity removes the start it returns, so the next read below sees the
        // approval's start.
        assertNull(shadowOf(app).nextStartedActivity.getPayload())
        service.onMessageReceived(message(mapOf("push_type" to "approve", "user_id" to "alice")))
        idle()
        // An auto-invoked approval starts the target directly and posts no notification.
        assertEquals(emptyList<Any>(), notifications)
        assertEquals("alice", shadowOf(app).nextStartedActivity.getPayload()!!.userId())
    }

    @Test
    fun sdkMessagesWithoutParsedPayload() {
        // a parser that leaves the payload out: the approval still travels on the tap's intent
        val service = Robolectric.setupService(Push::class.java).apply { parsePayloads = false }
        service.onMessageReceived(message(mapOf("push_type" to "approve", "user_id" to "alice")))
        idle()
        // With the parsed payload removed, the tap intent still carries the approval's user id.
        assertEquals("alice", shadowOf(notifications.single().contentIntent).savedIntent.getPayload()!!.userId())
        // a message the SDK can't read shows as the app's own
        service.onMessageReceived(message(mapOf("push_type" to "survey", "title" to "Tell us")))
        idle()
        // Only the app's own notifications lack a content intent, which filters out the approval
        // posted earlier.
        assertEquals(listOf("Tell us"), notifications.filter { it.contentIntent == null }.map { shadowOf(it).contentTitle })
    }

    @Test
    fun payloadsOnIntents() {
        // The serializable copy lets the payload travel as an Intent extra.
        val payload = MobileApprovePushRequestPayloadSerializable(MobileApprovePushRequestPayload.createWithUserId("alice"))
        val carrier = Intent().apply { addPayload(payload) }
        // passPayload copies the payload from the carrier intent onto another intent.
        assertEquals("alice", Intent().apply { passPayload(carrier) }.getPayload()!!.userId())
        // The payload is found only together with the action that addPayload sets: clearing the
        // carrier's action stops passPayload, and a different action hides it from getPayload.
        assertNull(Intent().apply { passPayload(Intent(carrier).setAction(null)) }.getPayload())
        assertNull(Intent(carrier).setAction("other").getPayload())
    }

    @Test
    @Config(application = DebugApp::class)
    fun debugApplicationPlantsTreesAndForwardsSdkLog() {
        val messages = mutableListOf<String>()
        // A recording tree catches every message Timber receives, including lines forwarded from
        // the SDK log.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { messages += message }
        })
        // Called only to make the SDK write a log line.
        sdk.logout()
        assertTrue(Timber.forest().any { it is DefaultUIDebugTree } && Timber.forest().any { it is DefaultUITimberTree })
        // Forwarded SDK lines start with a fixed prefix, followed by the level and tag and then
        // the message.
        assertTrue(messages.any { it.startsWith("Tarsus log >> Debug/sdk : logout") })
        // Timber's forest is static, so the trees planted here are removed to keep them out of
        // later tests.
        Timber.uprootAll()
    }

    private fun message(data: Map<String, String>) = RemoteMessage.Builder("eac").setData(data).build()

    class Push : BaseFirebasePushService() {
        var autoInvoke = false
        var parsePayloads = true
        override val targetActivity = HostActivity::class.java
        // Read on every call, so a test can change autoInvoke after the service has been set up.
        override val shouldAutoInvokeSDKNotifications get() = autoInvoke

        // Keeps the base parse but drops its payload when parsePayloads is false.
        override fun onParseRemoteMessage(remoteMessage: RemoteMessage) =
            super.onParseRemoteMessage(remoteMessage).let { if (parsePayloads) it else it.copy(payload = null) }
    }
}

/**
 * Forces the debug branch regardless of the app's debuggable flag, which MainApp reads.
 */
class DebugApp : DefaultUIApplication() {
    override val isDebug = true
}
