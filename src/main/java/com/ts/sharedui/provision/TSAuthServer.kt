package com.ts.sharedui.provision

import com.google.gson.annotations.SerializedName
import com.ts.mobile.sdk.ConnectionCryptoMode

/**
 * The JSON "auth_server" object: the connection that the provision asks for.
 */
data class TSAuthServer(
    @SerializedName("url")          val url: String? = null,
    @SerializedName("realm")        val realm: String? = null,
    @SerializedName("token_id")     val tokenId: String? = null,
    @SerializedName("token_value")  val tokenValue: String? = null,
    @SerializedName("app_id")       val appId: String? = null,
    @SerializedName("crypto")       val crypto: String? = null
) {
    companion object {
        /**
         * The crypto mode of that name, in any case; null for none or an unknown name.
         */
        fun cryptoFromString(crypto: String?): ConnectionCryptoMode? =
            ConnectionCryptoMode.values().firstOrNull { it.name.equals(crypto, ignoreCase = true) }
    }
}
