// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

import java.util.Map;

public interface AuthenticationError {
    AuthenticationErrorCode getErrorCode();

    String getMessage();

    Map<String, Object> getData();
}
