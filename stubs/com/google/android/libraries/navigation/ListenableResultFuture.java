// Stand-in for the navigation SDK's result future, which is not served: it hands its one result
// to the listener, whether that is set before or after the result arrives.
package com.google.android.libraries.navigation;

public final class ListenableResultFuture<T> {
    public interface OnResultListener<T> {
        void onResult(T result);
    }

    private OnResultListener<T> listener;
    private T result;

    public void setOnResultListener(OnResultListener<T> listener) {
        this.listener = listener;
        if (result != null) listener.onResult(result);
    }

    void complete(T value) {
        result = value;
        if (listener != null) listener.onResult(value);
    }
}
