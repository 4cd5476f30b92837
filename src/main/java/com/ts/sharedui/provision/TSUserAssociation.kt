/*
 * Holds a provisioned user's names, branding, auth server and action lists, and shows null action
 * collections as empty ones.
 */
package com.ts.sharedui.provision

import com.google.gson.annotations.SerializedName

data class TSUserAssociation (
    @SerializedName("display_user_name")
    val username:        String? = null,
    @SerializedName("user_name")
    val userId:          String? = null,
    @SerializedName("branding")
    val branding:        TSBranding,
    @SerializedName("auth_server")
    val authServer:      TSAuthServer? = null,

    @SerializedName("actions")
    private var _actions: List<TSAction>?,

    @SerializedName("custom_actions")
    private var _customActionsGroup: Array<TSMenuActionsGroup>?
) {
    /**
     * Compares keys in lower case, so "Login" finds the key "LOGIN". Returns null when nothing
     * matches or there are no actions.
     */
    fun findAction(type: String) = this.actions.firstOrNull { it.key.toLowerCase() == type.toLowerCase() }
    /**
     * Returns a new empty list each time _actions is null.
     */
    val actions:                List<TSAction> get() = _actions ?: mutableListOf()

    val customActionsGroup:     Array<TSMenuActionsGroup> get() = _customActionsGroup?: arrayOf()
}
