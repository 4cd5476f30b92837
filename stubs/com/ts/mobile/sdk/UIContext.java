// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

import java.util.List;

public interface UIContext {
    UIStyle getStyle(List<String> path);
}
