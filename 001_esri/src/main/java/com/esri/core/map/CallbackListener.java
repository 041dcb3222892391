/*
 * Callback pair for asynchronous work: a result on success, a throwable on failure.
 */
package com.esri.core.map;

public interface CallbackListener<T> {
    public abstract void onCallback(T result);

    public abstract void onError(Throwable error);
}
