// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

public class AuthenticationResult {
    private final String token;

    public AuthenticationResult(String token) {
        this.token = token;
    }

    /** The session token; empty when the journey made no session. */
    public String getToken() {
        return token;
    }
}
