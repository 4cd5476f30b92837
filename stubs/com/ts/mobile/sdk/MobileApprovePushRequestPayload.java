// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

public interface MobileApprovePushRequestPayload extends PushRequestPayload {
    static MobileApprovePushRequestPayload createWithUserId(String userId) {
        return new TransmitSDKXm.Payload(null, null, userId);
    }
}
