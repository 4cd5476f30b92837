// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

public class SDKConnectionSettings {
    private String serverAddress;
    private String appId;
    private String tokenName;
    private String token;
    private String realm;
    private ConnectionCryptoMode cryptoMode;

    public static SDKConnectionSettings create(String serverAddress, String appId, String tokenName, String token) {
        return createWithCryptoMode(serverAddress, appId, tokenName, token, null);
    }

    public static SDKConnectionSettings createWithCryptoMode(String serverAddress, String appId, String tokenName,
                                                             String token, ConnectionCryptoMode cryptoMode) {
        SDKConnectionSettings settings = new SDKConnectionSettings();
        settings.serverAddress = serverAddress;
        settings.appId = appId;
        settings.tokenName = tokenName;
        settings.token = token;
        settings.cryptoMode = cryptoMode;
        return settings;
    }

    public String getServerAddress() { return serverAddress; }

    public void setServerAddress(String value) { serverAddress = value; }

    public String getAppId() { return appId; }

    public void setAppId(String value) { appId = value; }

    public String getTokenName() { return tokenName; }

    public void setTokenName(String value) { tokenName = value; }

    public String getToken() { return token; }

    public void setToken(String value) { token = value; }

    public String getRealm() { return realm; }

    public void setRealm(String value) { realm = value; }

    public ConnectionCryptoMode getCryptoMode() { return cryptoMode; }

    public void setCryptoMode(ConnectionCryptoMode value) { cryptoMode = value; }
}
