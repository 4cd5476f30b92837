package com.ts.sharedui.gcm

import com.ts.mobile.sdk.MobileApprovePushRequestPayload

import java.io.Serializable

/**
 * A copy of an approve payload that can travel in an Intent.
 */
class MobileApprovePushRequestPayloadSerializable(payload: MobileApprovePushRequestPayload) :
    MobileApprovePushRequestPayload, Serializable {

    private val title: String? = payload.title()
    private val body: String? = payload.body()
    private val userId: String? = payload.userId()

    override fun title() = title

    override fun body() = body

    override fun userId() = userId
}
