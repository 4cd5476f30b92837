// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk.impl;

import com.ts.mobile.sdk.AuthenticationError;
import com.ts.mobile.sdk.AuthenticationErrorCode;

import java.util.Map;

public class AuthenticationErrorImpl implements AuthenticationError {
    private final AuthenticationErrorCode code;
    private final String message;

    public AuthenticationErrorImpl(AuthenticationErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public AuthenticationErrorCode getErrorCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Map<String, Object> getData() {
        return null;
    }
}
