// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

/** A style that the server sends for a UI element; here only a color. */
public class UIStyle {
    private final Integer color;

    public UIStyle(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
