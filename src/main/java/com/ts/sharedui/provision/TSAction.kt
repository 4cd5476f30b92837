package com.ts.sharedui.provision

import com.google.gson.annotations.SerializedName

/**
 * An action of the user association, read from JSON by the Gson keys shown; the app finds it by [key].
 * Every parameter has a default, so Gson builds it through the no-argument constructor and absent keys get these.
 */
data class TSAction(
    @SerializedName("key")              val key: String = "",
    @SerializedName("policy_id")        override val journeyId: String? = null,
    @SerializedName("invoke_type")      override val invocationType: TSInvocationType = TSInvocationType.AUTHENTICATE,
    @SerializedName("execution_type")   override val executionType: ExecutionType? = ExecutionType.REGULAR,
    @SerializedName("generator_name")   override val generatorName: String? = null
) : TSJourney

/**
 * The action keys that an app looks up with [TSUserAssociation.findAction]; apps add theirs as extensions.
 */
object ActionKeys
