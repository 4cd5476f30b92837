// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

public class JsonDataProcessingResult {
    private final boolean continueProcessing;

    private JsonDataProcessingResult(boolean continueProcessing) {
        this.continueProcessing = continueProcessing;
    }

    public static JsonDataProcessingResult create(boolean continueProcessing) {
        return new JsonDataProcessingResult(continueProcessing);
    }

    public boolean getContinueProcessing() {
        return continueProcessing;
    }
}
