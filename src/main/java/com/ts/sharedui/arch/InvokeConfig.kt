package com.ts.sharedui.arch

import org.json.JSONObject

/**
 * Invoke settings.
 *
 * @param clientContext Client context to use
 * @param invokeParams Invoke parameters to use
 * @param shouldRemoveUI Whether the UI should be removed
 */
data class InvokeConfig(
  var clientContext: Map<String, Any>? = null,
  var invokeParams: JSONObject? = JSONObject(),
  var shouldRemoveUI: Boolean = true
)
