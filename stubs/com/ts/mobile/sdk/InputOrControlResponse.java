// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

/** The user's input, or null when the user cancelled instead. */
public class InputOrControlResponse<T> {
    private final T response;

    private InputOrControlResponse(T response) {
        this.response = response;
    }

    public static <T> InputOrControlResponse<T> createInputResponse(T response) {
        return new InputOrControlResponse<>(response);
    }

    public static <T> InputOrControlResponse<T> createCancelResponse() {
        return new InputOrControlResponse<>(null);
    }

    public T getResponse() {
        return response;
    }
}
