// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk.util;

import java.util.ArrayList;
import java.util.List;

/** Settles once; listeners added after that are told at once. */
public class PromiseFuture<T, E> implements ObservableFuture<T, E> {
    private final List<Listener<T, E>> listeners = new ArrayList<>();
    private boolean settled;
    private boolean rejected;
    private T result;
    private E error;

    @Override
    public void addListener(Listener<T, E> listener) {
        if (!settled) listeners.add(listener);
        else if (rejected) listener.onReject(error);
        else listener.onComplete(result);
    }

    public void complete(T value) {
        settle(false, value, null);
    }

    public void reject(E value) {
        settle(true, null, value);
    }

    private void settle(boolean reject, T value, E failure) {
        if (settled) return;
        settled = true;
        rejected = reject;
        result = value;
        error = failure;
        for (Listener<T, E> listener : new ArrayList<>(listeners)) addListener(listener);
        listeners.clear();
    }
}
