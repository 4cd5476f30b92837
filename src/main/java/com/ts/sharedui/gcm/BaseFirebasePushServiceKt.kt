package com.ts.sharedui.gcm

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.ts.mobile.sdk.MobileApprovePushRequestPayload
import com.ts.sdk.ui.base.utils.runningActivity
import java.io.Serializable
import timber.log.Timber

/**
 * The action is set as well, so getPayload on the receiving side accepts the extra.
 */
fun Intent.addPayload(payload: MobileApprovePushRequestPayloadSerializable?) {
    putExtra(BaseFirebasePushService.PAYLOAD, payload as Serializable?)
    action = BaseFirebasePushService.ACTION
}

/**
 * Copies the notification payload of [intent], if it has one, into this intent.
 */
fun Intent.passPayload(intent: Intent?) {
    // Intents without ACTION are ignored even if they carry the extra. The action is copied with
    // the payload so the next activity can read it.
    if (intent == null || intent.action != BaseFirebasePushService.ACTION) return
    (intent.getSerializableExtra(BaseFirebasePushService.PAYLOAD) as? MobileApprovePushRequestPayloadSerializable)?.let {
        Timber.i("passPayloadIfExists() found payload! passing to next activity")
        putExtra(BaseFirebasePushService.PAYLOAD, it as Serializable)
        action = BaseFirebasePushService.ACTION
    }
}

fun Intent.getPayload(): MobileApprovePushRequestPayload? {
    // Returns null whenever the action differs, even if a payload extra is present.
    if (action != BaseFirebasePushService.ACTION) return null

    return (getSerializableExtra(BaseFirebasePushService.PAYLOAD) as? MobileApprovePushRequestPayloadSerializable)?.let {
        Timber.i("getPayload() payload of type $it")
        it
    }.also {
        if (it == null) Timber.w("getPayload() no payload found. $this")
    }
}

internal fun Context.targetActivity(targetActivity: Class<out AppCompatActivity>): Class<out Activity> {
    val currentActivity = runningActivity
    // Prefer the activity that is currently running over the given target
    val target: Class<out Activity> = currentActivity?.javaClass ?: targetActivity
    Timber.i("targetActivity() currentActivity is '${currentActivity ?: "none"}'. target: ${target.simpleName}")

    return target
}
