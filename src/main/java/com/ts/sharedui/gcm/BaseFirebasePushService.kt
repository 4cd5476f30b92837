/*
 * Receives Firebase messages on the main thread, turns each into a PushItem through the
 * overridable parser, and posts either an SDK notification whose tap opens an activity or a plain
 * app notification. Messages that carry a push_type key are read by TransmitSDK and go to the
 * payload channel; all others go to the custom channel. When auto-invoke is on and the target
 * activity is resumed, the pending intent is sent at once and no notification is posted. The
 * Intent extensions at the end write, copy and read the wrapped approve payload under the ACTION
 * and PAYLOAD keys, so activities opened from a tap can read it or hand it on. New push tokens are
 * passed to the SDK.
 */
package com.ts.sharedui.gcm

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ts.mobile.sdk.MobileApprovePushRequestPayload
import com.ts.mobile.sdk.OtpPushRequestPayload
import com.ts.mobile.sdk.PushRequestPayload
import com.ts.mobile.sdk.TransmitSDK
import com.ts.sdk.ui.base.utils.getThisActivityInState
import com.ts.sdk.ui.base.utils.runningActivity
import com.ts.sdk.ui.uihandler.DefaultUIHandlerUnsupportedException
import com.ts.sharedui.R
import java.io.Serializable
import org.json.JSONObject
import timber.log.Timber

abstract class BaseFirebasePushService : FirebaseMessagingService() {
    companion object {
        const val ACTION = "ts_notification_action"
        const val PAYLOAD = "ts_notification_payload"
        const val NOTIFICATION_CHANNEL_ID_PAYLOADS = "payload_notification"
        const val NOTIFICATION_CHANNEL_NAME_PAYLOADS = "SDK Notifications"
        const val NOTIFICATION_CHANNEL_ID_CUSTOM = "custom_notification"
        const val NOTIFICATION_CHANNEL_NAME_CUSTOM = "Demo App Notifications"
    }

    /**
     * Activity opened by a tap or by auto-invoke, unless another activity is running at the time
     * (see Context.targetActivity).
     */
    abstract val targetActivity: Class<out AppCompatActivity>

    /**
     * False here, so SDK messages always become notifications unless a subclass overrides this.
     */
    open val shouldAutoInvokeSDKNotifications: Boolean
        get() = false


    /**
     * The channel is chosen only by whether push_type is present, so an SDK message the SDK cannot
     * read still gets the payload channel with a null payload. Title and body come straight from
     * the data map and are null when those keys are missing.
     */
    open fun onParseRemoteMessage(remoteMessage: RemoteMessage): PushItem {
        val data = remoteMessage.data
        Timber.d("onMessageReceived() message: $data")
        val jsonObject = JSONObject(data)
        Timber.d("onMessageReceived() json message: $jsonObject")
        var payload: PushRequestPayload? = null
        val channelName: String
        val channelId: String

        if (jsonObject.has("push_type")) {
            payload = TransmitSDK.getInstance().pushRequestPayloadFromJSON(jsonObject)
            payload?.let {
                // Approve payloads are wrapped so they can be passed on in an Intent
                if (it is MobileApprovePushRequestPayload) {
                    payload = MobileApprovePushRequestPayloadSerializable(it)
                }
            }
            channelId = NOTIFICATION_CHANNEL_ID_PAYLOADS
            channelName = NOTIFICATION_CHANNEL_NAME_PAYLOADS
        } else {
            channelId = NOTIFICATION_CHANNEL_ID_CUSTOM
            channelName = NOTIFICATION_CHANNEL_NAME_CUSTOM
        }

        return PushItem(
            id = channelId, name = channelName,
            title = data["title"], body = data["body"],
            payload = payload
        )
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Parsing, SDK calls and notify all run later on the main thread, after this method has
        // returned.
        Handler(Looper.getMainLooper()).post {
            val item = onParseRemoteMessage(remoteMessage)

            val notificationBuilder: NotificationCompat.Builder
            if (item.isSdkNotification) {
                // Both conditions must hold; otherwise the message falls through and a
                // notification is posted.
                if (shouldAutoInvokeSDKNotifications && getThisActivityInState(this, targetActivity, Lifecycle.State.RESUMED) != null) {
                    Timber.i("onMessageReceived: starting auto invoke flow")
                    item.buildPendingIntent(this, targetActivity).send()
                    return@post
                }

                // Covers parsers, including overrides, that leave payload null; an approve payload
                // is wrapped as onParseRemoteMessage does. buildSDKNotification throws without a
                // payload, so a message the SDK can't read is posted as an app notification.
                if (item.payload == null) {
                    item.payload = TransmitSDK.getInstance().pushRequestPayloadFromJSON(JSONObject(remoteMessage.data))
                        ?.let { if (it is MobileApprovePushRequestPayload) MobileApprovePushRequestPayloadSerializable(it) else it }
                }

                notificationBuilder = if (item.payload != null) item.buildSDKNotification(this, targetActivity) else item.buildAppNotification(this)
            } else {
                notificationBuilder = item.buildAppNotification(this)
            }

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Notification channels exist only from API 26. The channel id comes from the item, so
            // SDK and app messages use separate channels, and the channel is created again before
            // every notify.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                with (item) {
                    NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
                        .apply {
                            enableLights(true)
                            lightColor = Color.GREEN
                            enableVibration(true)
                            vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

                            notificationManager.createNotificationChannel(this)
                        }
                }
            }
            // The id is the message object's hash code, so each received message normally gets its
            // own notification instead of replacing the previous one.
            notificationManager.notify(remoteMessage.hashCode(), notificationBuilder.build())
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is handed to the SDK on the main thread, as message handling is.
        Handler(Looper.getMainLooper()).post {
            TransmitSDK.getInstance().setPushToken(token)
        }
    }


    /**
     * The id is both the channel id and what makes isSdkNotification true. Title, body and payload
     * are var because onMessageReceived and buildSDKNotification rewrite them.
     */
    data class PushItem(
        val id: String,
        val name: String,
        var title: String?,
        var body: String? = null,
        var payload: PushRequestPayload?
    ) {
        val isSdkNotification: Boolean
            get() = id == NOTIFICATION_CHANNEL_ID_PAYLOADS

        /**
         * Only approve payloads go into the intent; OTP payloads are not attached. With request
         * code 0 and FLAG_UPDATE_CURRENT, intents with the same action and target activity share
         * one PendingIntent, so the extras of the latest call replace earlier ones.
         */
        fun buildPendingIntent(context: Context, targetActivity: Class<out AppCompatActivity>): PendingIntent {

            val intent = Intent(context, context.targetActivity(targetActivity))
            intent.action = ACTION
            (payload as? MobileApprovePushRequestPayloadSerializable)?.let {
                intent.addPayload(it)
            }

            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }


        /**
         * Base builder for both kinds of notification; it posts to the channel named by id and
         * uses the data title and body when they are present.
         */
        fun buildAppNotification(context: Context): NotificationCompat.Builder {

            val notiBuilder = NotificationCompat.Builder(context, id)
            with(notiBuilder) {
                setSmallIcon(R.drawable.ts_ic_auth_fingerprint)
                setPriority(NotificationCompat.PRIORITY_HIGH)

                title?.let { setContentTitle(it) }
                body?.let { setContentText(it) }

                setAutoCancel(true)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }

            return notiBuilder
        }

        fun buildSDKNotification(context: Context, targetActivity: Class<out AppCompatActivity>): NotificationCompat.Builder {

            // Starts from the app notification and then raises the priority and replaces the
            // content intent, body and title.
            val notiBuilder = buildAppNotification(context)
            with(notiBuilder) {
                setPriority(NotificationCompat.PRIORITY_MAX)

                // Callers must set a payload first; onMessageReceived does this or falls back to
                // buildAppNotification.
                val payload = payload ?: throw DefaultUIHandlerUnsupportedException("buildSDKNotification() needs payload")
                // For approve and OTP payloads the item's own body is replaced: body "Approve
                // sign-in?" with user "u1" becomes "Approve sign-in?\nu1", and a null body becomes
                // just "u1". Other payload types keep the data body.
                when (payload) {
                    is MobileApprovePushRequestPayload -> {
                        body = payload.body()
                        val userId = payload.userId()
                        body = body?.let { "$it\n$userId" } ?: userId
                    }
                    is OtpPushRequestPayload -> {
                        body = payload.body()
                        val userId = payload.userId()
                        body = body?.let { "$it\n$userId" } ?: userId
                    }
                }
                val pending = buildPendingIntent(context, targetActivity)
                setAutoCancel(true)
                setContentIntent(pending)


                // A null or blank SDK title leaves the data title from buildAppNotification in
                // place.
                payload.title().let { title ->
                    if (!title.isNullOrBlank()) setContentTitle(title)
                }

                body?.let { setContentText(it) }

            }

            return notiBuilder
        }
    }
}

/**
 * Sets the action as well, because passPayload and getPayload ignore intents without it. A null
 * payload still stores a null extra and sets the action.
 */
fun Intent.addPayload(payload: MobileApprovePushRequestPayloadSerializable?) {
    putExtra(BaseFirebasePushService.PAYLOAD, payload as Serializable?)
    action = BaseFirebasePushService.ACTION
}

/**
 * Copies the notification payload of [intent], if it has one, into this intent.
 */
fun Intent.passPayload(intent: Intent?) {
    // Intents without ACTION, or whose extra is not the wrapper, leave this intent unchanged.
    if (intent == null || intent.action != BaseFirebasePushService.ACTION) return
    (intent.getSerializableExtra(BaseFirebasePushService.PAYLOAD) as? MobileApprovePushRequestPayloadSerializable)?.let {
        Timber.i("passPayloadIfExists() found payload! passing to next activity")
        putExtra(BaseFirebasePushService.PAYLOAD, it as Serializable)
        action = BaseFirebasePushService.ACTION
    }
}

/**
 * Returns null unless the action matches and the extra is the wrapper; in that case the wrapper
 * itself is returned as the approve payload.
 */
fun Intent.getPayload(): MobileApprovePushRequestPayload? {
    if (action != BaseFirebasePushService.ACTION) return null

    return (getSerializableExtra(BaseFirebasePushService.PAYLOAD) as? MobileApprovePushRequestPayloadSerializable)?.let {
        Timber.i("getPayload() payload of type $it")
        it
    }.also {
        if (it == null) Timber.w("getPayload() no payload found. $this")
    }
}

/**
 * Uses runningActivity's class when there is one, so a tap reopens the activity in use and only
 * falls back to the given target.
 */
internal fun Context.targetActivity(targetActivity: Class<out AppCompatActivity>): Class<out Activity> {
    val currentActivity = runningActivity
    // Prefer the activity that is currently running over the given target
    val target: Class<out Activity> = currentActivity?.javaClass ?: targetActivity
    Timber.i("targetActivity() currentActivity is '${currentActivity ?: "none"}'. target: ${target.simpleName}")

    return target
}
