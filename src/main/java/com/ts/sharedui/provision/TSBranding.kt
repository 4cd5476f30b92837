package com.ts.sharedui.provision

import com.google.gson.annotations.SerializedName

/**
 * The JSON "branding" object.
 */
data class TSBranding(
    @SerializedName("organization_logo")
    val organizationLogo: String? = null
)
