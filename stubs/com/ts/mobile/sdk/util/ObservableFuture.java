// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk.util;

public interface ObservableFuture<T, E> {
    interface Listener<T, E> {
        void onComplete(T result);

        void onReject(E error);
    }

    void addListener(Listener<T, E> listener);
}
