// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

public enum AuthenticationErrorCode {
    AppImplementation, Communication, SessionRequired, ControlFlowExpired, PolicyRejection, InvalidInput,
    DeviceNotFound, InvalidDeviceBinding, NoRegisteredAuthenticator, AuthenticatorLocked, AllAuthenticatorsLocked,
    AuthenticatorExternalConfigError, AuthenticatorInvalidated, RegisteredSecretAlreadyInHistory,
    ApprovalWrongState, ApprovalExpired, ApprovalDenied, TotpNotProvisioned
}
