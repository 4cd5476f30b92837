// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

public class ScanQrCodeInput {
    private final QrCodeResult qrCodeResult;

    private ScanQrCodeInput(QrCodeResult qrCodeResult) {
        this.qrCodeResult = qrCodeResult;
    }

    public static ScanQrCodeInput create(QrCodeResult qrCodeResult) {
        return new ScanQrCodeInput(qrCodeResult);
    }

    public QrCodeResult getQrCodeResult() {
        return qrCodeResult;
    }
}
