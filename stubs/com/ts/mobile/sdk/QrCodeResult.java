// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

public class QrCodeResult {
    private final String qrCode;
    private final QrCodeFormat format;

    public QrCodeResult(String qrCode, QrCodeFormat format) {
        this.qrCode = qrCode;
        this.format = format;
    }

    public String getQrCode() {
        return qrCode;
    }

    public QrCodeFormat getFormat() {
        return format;
    }
}
