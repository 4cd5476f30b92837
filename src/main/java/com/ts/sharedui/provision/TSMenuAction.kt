/*
 * Describes one menu entry whose fields are read from JSON keys such as policy_id, label and icon.
 * The nullable label and icon are read back as empty strings when absent. Two extra constructors
 * build the same entry in code from Android resource ids.
 */
package com.ts.sharedui.provision

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.google.gson.annotations.SerializedName

open class TSMenuAction(
    @SerializedName("policy_id")    override val journeyId: String?,

    @SerializedName("label")        private val _label: String?,
    @SerializedName("icon")         private val _icon: String?,
    @SerializedName("invoke_type")  override val invocationType: TSInvocationType = TSInvocationType.AUTHENTICATE,
    @SerializedName("execution_type")
    override val executionType: ExecutionType? = ExecutionType.REGULAR,

    @SerializedName("generator_name")
    override val generatorName: String?

) : TSMenu<String>, TSJourney {
    /**
     * Returns an empty string when the JSON had no label, so callers never see null; icon below
     * does the same.
     */
    override val label: String
        get() = this._label ?: ""

    override val icon: String
        get() = _icon ?: ""

    /**
     * Builds an entry from a literal label and a drawable id. The id is turned into a string by
     * drawableToUri before it reaches the primary constructor.
     */
    constructor(
        app:                Context,
        journeyId:         String?,
        label:             String,
        @DrawableRes
        icon:              Int,
        invoke:            TSInvocationType = TSInvocationType.AUTHENTICATE,
        executionType: ExecutionType?,
        generatorName: String?
    ):   this(journeyId, label, drawableToUri(app, icon), invoke, executionType, generatorName)


    /**
     * Works like the constructor above, but first resolves the label from a string resource with
     * app.getString, so the Context must be able to read app resources.
     */
    constructor(
        app:                Context,
        journeyId:          String?,
        @StringRes
        label:              Int,
        @DrawableRes
        icon:               Int,
        invoke:             TSInvocationType = TSInvocationType.AUTHENTICATE,
        executionType: ExecutionType?,
        generatorName: String?
    ):   this(journeyId, app.getString(label), drawableToUri(app, icon), invoke, executionType, generatorName)

}
