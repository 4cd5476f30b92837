// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

import com.ts.mobile.sdk.util.PromiseFuture;

import org.json.JSONObject;

import java.util.Map;

/** What the SDK asks of the app while a journey runs. */
public interface UIHandler {
    PromiseFuture<JsonDataProcessingResult, Void> processJsonData(JSONObject jsonData, Map<String, Object> clientContext);
}
