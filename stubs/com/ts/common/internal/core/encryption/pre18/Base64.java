// Stand-in for the vendor SDK's Base64 helper (not served by any registry): only what this project calls.
package com.ts.common.internal.core.encryption.pre18;

public final class Base64 {
    private Base64() {
    }

    /** Standard Base64 with padding; flag 0 breaks lines every 76 characters, as a MIME encoder does. */
    public static String encodeToString(byte[] input, int flags) {
        return (flags == 0 ? java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}) : java.util.Base64.getEncoder()).encodeToString(input);
    }
}
