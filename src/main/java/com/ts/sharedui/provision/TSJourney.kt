package com.ts.sharedui.provision

import com.google.gson.annotations.SerializedName

/**
 * What the view model needs to run a journey: the policy, how it is invoked and, for TOTP, how and with which
 * generator.
 */
interface TSJourney {
    val journeyId: String?
    val invocationType: TSInvocationType
    val executionType: ExecutionType?
    val generatorName: String?
}

enum class TSInvocationType {
    @SerializedName("authenticate") AUTHENTICATE,
    @SerializedName("session") SESSION
}

enum class ExecutionType {
    @SerializedName("regular") REGULAR,
    @SerializedName("challenge") CHALLENGE,
    @SerializedName("canonical") CANONICAL
}
