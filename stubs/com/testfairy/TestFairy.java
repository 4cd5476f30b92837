// Stand-in for the crash-reporting SDK (not served by any registry): it only accepts the call.
package com.testfairy;

import android.content.Context;

public final class TestFairy {
    private TestFairy() {
    }

    public static void begin(Context context, String appToken) {
    }
}
