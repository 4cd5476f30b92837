// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
// It keeps real state: connection settings and UI handler, initialized or not, bound users (stored on the
// device), the active session and the push token. What the sign-in server holds is in `server`, filled by
// whoever runs it; journeys complete or reject from that state, on the main looper.
package com.ts.mobile.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ts.mobile.sdk.impl.AuthenticationErrorImpl;
import com.ts.mobile.sdk.util.ObservableFuture;
import com.ts.mobile.sdk.util.PromiseFuture;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TransmitSDKXm {

    /** What the sign-in server holds. */
    public static class Server {
        /** Known policy ids, each with the JSON data its journey sends to the app (null for none). */
        public final Map<String, JSONObject> policies = new HashMap<>();
        /** Policy id to the user that its journey binds to this device. */
        public final Map<String, String> bindsUser = new HashMap<>();
        /** TOTP generators provisioned on the server, as "user/generator". */
        public final Set<String> totpGenerators = new HashSet<>();
        /** Every request the SDK sent, in order, with its client context as it was then. */
        public final List<Request> requests = new ArrayList<>();
    }

    public static class Request {
        public final String kind;
        public final String userId;
        public final String policyId;
        public final JSONObject params;
        public final Map<String, Object> clientContext;

        Request(String kind, String userId, String policyId, JSONObject params, Map<String, Object> clientContext) {
            this.kind = kind;
            this.userId = userId;
            this.policyId = policyId;
            this.params = params;
            this.clientContext = clientContext == null ? null : new HashMap<>(clientContext);
        }
    }

    public final Server server = new Server();

    private static final String KEY_BOUND_USERS = "bound_users";
    private final SharedPreferences storage;
    private final Set<String> boundUsers;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SDKConnectionSettings connectionSettings;
    private UIHandler uiHandler;
    private boolean initialized;
    private String sessionUser;
    private String pushToken;
    private LogLevel logLevel = LogLevel.Off;
    private ExternalLogger externalLogger;

    TransmitSDKXm(Context context) {
        storage = context.getSharedPreferences("ts_sdk_device", Context.MODE_PRIVATE);
        boundUsers = new HashSet<>(storage.getStringSet(KEY_BOUND_USERS, new HashSet<>()));
    }

    public SDKConnectionSettings getConnectionSettings() { return connectionSettings; }

    public void setConnectionSettings(SDKConnectionSettings settings) { connectionSettings = settings; }

    public UIHandler getUiHandler() { return uiHandler; }

    public void setUiHandler(UIHandler handler) { uiHandler = handler; }

    public void setLogLevel(LogLevel level) { logLevel = level; }

    public void setExternalLogger(ExternalLogger logger) { externalLogger = logger; }

    public void setPushToken(String token) { pushToken = token; }

    public String getPushToken() { return pushToken; }

    public boolean isBoundForUser(String userId) { return boundUsers.contains(userId); }

    public List<String> getBoundUserIds() { return new ArrayList<>(boundUsers); }

    public PromiseFuture<Boolean, AuthenticationError> initialize() {
        SDKConnectionSettings s = connectionSettings;
        Uri server = s == null ? null : Uri.parse(String.valueOf(s.getServerAddress()));
        AuthenticationErrorCode failure = s == null || uiHandler == null ? AuthenticationErrorCode.AppImplementation
                : !("https".equals(server.getScheme()) || "http".equals(server.getScheme())) || empty(server.getHost())
                ? AuthenticationErrorCode.Communication
                : empty(s.getAppId()) || empty(s.getTokenName()) || empty(s.getToken()) ? AuthenticationErrorCode.InvalidInput
                : null;
        return session("initialize", null, null, () -> {
            initialized = failure == null;
            return failure;
        });
    }

    public PromiseFuture<Boolean, AuthenticationError> logout() {
        return session("logout", null, null, () -> {
            AuthenticationErrorCode failure = needsSession();
            sessionUser = null;
            return failure;
        });
    }

    public void clearAllData() {
        boundUsers.clear();
        sessionUser = null;
        store();
    }

    public void clearDataForUser(String userId) {
        boundUsers.remove(userId);
        if (userId != null && userId.equals(sessionUser)) sessionUser = null;
        store();
    }

    public PromiseFuture<AuthenticationResult, AuthenticationError> bind(String userId, JSONObject params, Map<String, Object> clientContext) {
        return journey("bind", userId, null, params, clientContext);
    }

    public PromiseFuture<AuthenticationResult, AuthenticationError> authenticate(String userId, String policyId, JSONObject params, Map<String, Object> clientContext) {
        return journey("authenticate", userId, policyId, params, clientContext);
    }

    public PromiseFuture<AuthenticationResult, AuthenticationError> invokePolicy(String policyId, JSONObject params, Map<String, Object> clientContext) {
        return journey("invoke", sessionUser, policyId, params, clientContext);
    }

    public PromiseFuture<AuthenticationResult, AuthenticationError> invokeAnonymousPolicy(String policyId, JSONObject params, Map<String, Object> clientContext) {
        return journey("anonymous", null, policyId, params, clientContext);
    }

    public boolean isTotpProvisionedForUser(String userId, String generatorName) {
        return server.totpGenerators.contains(userId + "/" + generatorName);
    }

    public PromiseFuture<Boolean, AuthenticationError> startTotpSessionForUser(String userId, boolean challenge, String generatorName, Map<String, Object> clientContext) {
        return session(challenge ? "totp-challenge" : "totp", userId, clientContext, () -> isTotpProvisionedForUser(userId, generatorName)
                ? null : AuthenticationErrorCode.TotpNotProvisioned);
    }

    public TotpGenerationRequest totpGenerationRequestForUserFromCanonicalString(String userId, String canonicalString) {
        return new TotpGenerationRequest(userId, canonicalString);
    }

    public PromiseFuture<Boolean, AuthenticationError> startTotpSessionWithRequest(TotpGenerationRequest request, Map<String, Object> clientContext) {
        return session("totp-canonical:" + request.canonicalString, request.userId, clientContext, () -> null);
    }

    public PromiseFuture<Boolean, AuthenticationError> startAuthenticationConfiguration(Map<String, Object> clientContext) {
        return session("configuration", sessionUser, clientContext, this::needsSession);
    }

    public PromiseFuture<Boolean, AuthenticationError> startDeviceManagementSession(Map<String, Object> clientContext) {
        return session("device-management", sessionUser, clientContext, this::needsSession);
    }

    public PromiseFuture<Boolean, AuthenticationError> startApprovalsSessionForCurrentSession(Map<String, Object> clientContext) {
        return session("approvals", sessionUser, clientContext, this::needsSession);
    }

    public PromiseFuture<Boolean, AuthenticationError> startApprovalsSessionForPushedRequest(MobileApprovePushRequestPayload payload, Map<String, Object> clientContext) {
        String userId = payload.userId();
        return session("approvals-push", userId, clientContext, () -> {
            if (!isBoundForUser(userId)) return AuthenticationErrorCode.DeviceNotFound;
            sessionUser = userId;
            return null;
        });
    }

    /** Reads the push message format that stubs/README.md states; null for any other message. */
    public PushRequestPayload pushRequestPayloadFromJSON(JSONObject json) {
        String type = json.optString("push_type");
        String title = json.optString("title", null);
        String body = json.optString("body", null);
        String userId = json.optString("user_id", null);
        if ("approve".equals(type)) return new Payload(title, body, userId);
        if ("otp".equals(type)) return new OtpPayload(title, body, userId);
        return null;
    }

    /** What every push message carries; each kind of message is its own payload type. */
    static class Message implements PushRequestPayload {
        private final String title;
        private final String body;
        private final String userId;

        Message(String title, String body, String userId) {
            this.title = title;
            this.body = body;
            this.userId = userId;
        }

        @Override public String title() { return title; }

        @Override public String body() { return body; }

        @Override public String userId() { return userId; }
    }

    static class Payload extends Message implements MobileApprovePushRequestPayload {
        Payload(String title, String body, String userId) {
            super(title, body, userId);
        }
    }

    static class OtpPayload extends Message implements OtpPushRequestPayload {
        OtpPayload(String title, String body, String userId) {
            super(title, body, userId);
        }
    }

    private interface Step {
        AuthenticationErrorCode run();
    }

    private AuthenticationErrorCode needsSession() {
        return sessionUser == null ? AuthenticationErrorCode.SessionRequired : null;
    }

    /** Records the request, then on the main looper runs the step (unless not initialized) and settles. */
    private PromiseFuture<Boolean, AuthenticationError> session(String kind, String userId, Map<String, Object> clientContext, Step step) {
        server.requests.add(new Request(kind, userId, null, null, clientContext));
        log(kind + " " + userId);
        PromiseFuture<Boolean, AuthenticationError> future = new PromiseFuture<>();
        main.post(() -> {
            AuthenticationErrorCode failure = !initialized && !kind.equals("initialize") ? AuthenticationErrorCode.AppImplementation : step.run();
            if (failure == null) future.complete(true);
            else future.reject(new AuthenticationErrorImpl(failure, kind + " failed"));
        });
        return future;
    }

    private PromiseFuture<AuthenticationResult, AuthenticationError> journey(String kind, String userId, String policyId, JSONObject params, Map<String, Object> clientContext) {
        server.requests.add(new Request(kind, userId, policyId, params, clientContext));
        log(kind + " " + policyId + " " + userId);
        PromiseFuture<AuthenticationResult, AuthenticationError> future = new PromiseFuture<>();
        main.post(() -> {
            AuthenticationErrorCode failure = !initialized ? AuthenticationErrorCode.AppImplementation
                    : kind.equals("invoke") ? needsSession()
                    : kind.equals("authenticate") && !isBoundForUser(userId) ? AuthenticationErrorCode.DeviceNotFound
                    : policyId != null && !server.policies.containsKey(policyId) ? AuthenticationErrorCode.PolicyRejection
                    : null;
            JSONObject data = policyId == null ? null : server.policies.get(policyId);
            if (failure != null) {
                future.reject(new AuthenticationErrorImpl(failure, kind + " " + policyId + " failed"));
            } else if (data == null) {
                finish(future, kind, userId, policyId);
            } else {
                uiHandler.processJsonData(data, clientContext).addListener(new ObservableFuture.Listener<JsonDataProcessingResult, Void>() {
                    @Override
                    public void onComplete(JsonDataProcessingResult result) {
                        if (result.getContinueProcessing()) finish(future, kind, userId, policyId);
                        else onReject(null);
                    }

                    @Override
                    public void onReject(Void error) {
                        future.reject(new AuthenticationErrorImpl(AuthenticationErrorCode.AppImplementation, "json data refused"));
                    }
                });
            }
        });
        return future;
    }

    private void finish(PromiseFuture<AuthenticationResult, AuthenticationError> future, String kind, String userId, String policyId) {
        String bound = server.bindsUser.containsKey(policyId) ? server.bindsUser.get(policyId) : kind.equals("bind") ? userId : null;
        if (bound != null) {
            boundUsers.add(bound);
            store();
        }
        sessionUser = bound != null ? bound : kind.equals("authenticate") ? userId : sessionUser;
        future.complete(new AuthenticationResult(sessionUser == null ? "" : UUID.randomUUID().toString()));
    }

    private void store() {
        storage.edit().putStringSet(KEY_BOUND_USERS, new HashSet<>(boundUsers)).apply();
    }

    private void log(String message) {
        if (logLevel == LogLevel.Debug && externalLogger != null) externalLogger.log(LogLevel.Debug, "sdk", message);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
