/*
 * Groups several menu actions under one label and icon, and is also a journey with its own policy
 * id and invocation settings. A missing label or icon falls back to an empty string, and an empty
 * icon shows the placeholder.
 */
package com.ts.sharedui.provision

import android.widget.ImageView

import com.google.gson.annotations.SerializedName

open class TSMenuActionsGroup(
    @SerializedName("group_id")
    var groupId:                        String?,
    @SerializedName("label")
    private val _label:                 String?,
    @SerializedName("icon")
    private val _icon:                  String?,
    @SerializedName("actions")
    val actions:                        List<TSMenuAction>?,

    @SerializedName("policy_id")
    override val journeyId:             String?,
    @SerializedName("invoke_type")
    override val invocationType:        TSInvocationType = TSInvocationType.AUTHENTICATE,
    @SerializedName("execution_type")
    override val executionType: ExecutionType?= ExecutionType.REGULAR,

    @SerializedName("generator_name")
    override val generatorName: String?

) : TSMenu<String>, TSJourney {

    override val label: String get() = this._label ?: ""

    override val icon: String get() = _icon ?: ""

    /**
     * A group whose icon is null or "" gets the placeholder resource; any other icon goes to the
     * TSMenu default loader.
     */
    override fun displayImage(iv: ImageView, placeholder: Int) {
        if (this.icon.isEmpty()) {
            iv.setImageResource(placeholder)
        } else
            super<TSMenu>.displayImage(iv, placeholder)
    }

}
