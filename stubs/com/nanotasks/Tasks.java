// Stand-in for the nanotasks library (not served here): runs a BackgroundWork on a worker thread and hands its
// result or its exception to the Completion on the main thread.
package com.nanotasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Tasks {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "nanotasks");
        thread.setDaemon(true);
        return thread;
    });

    private Tasks() {
    }

    public static <T> void executeInBackground(Context context, BackgroundWork<T> work, Completion<T> completion) {
        Handler main = new Handler(Looper.getMainLooper());
        WORKERS.execute(() -> {
            try {
                T result = work.doInBackground();
                main.post(() -> completion.onSuccess(context, result));
            } catch (Exception e) {
                main.post(() -> completion.onError(context, e));
            }
        });
    }
}
