// Stand-in for Google Play services' Task: a finished task whose result success listeners get on
// the main thread; a failed task tells them nothing.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final boolean successful;

    public Task(TResult result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (successful) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
