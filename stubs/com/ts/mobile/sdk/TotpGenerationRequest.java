// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

/** A one-time-code generator described by a scanned canonical string. */
public class TotpGenerationRequest {
    final String userId;
    final String canonicalString;

    TotpGenerationRequest(String userId, String canonicalString) {
        this.userId = userId;
        this.canonicalString = canonicalString;
    }
}
