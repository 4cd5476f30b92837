/*
 * Wraps the user association parsed from the user_association key.
 */
package com.ts.sharedui.provision

import com.google.gson.annotations.SerializedName

data class TSProvision (
    @SerializedName("user_association")
    val userAssociation:                TSUserAssociation
)
