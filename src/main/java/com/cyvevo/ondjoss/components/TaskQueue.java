package com.cyvevo.ondjoss.components;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/** A named worker thread that runs posted tasks one after another. */
public class TaskQueue {
    private final HandlerThread thread;
    private final Handler handler;

    public TaskQueue(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    public void postRunnable(Runnable runnable, long delayMs) {
        if (delayMs <= 0 && Looper.myLooper() == thread.getLooper()) {
            runnable.run();
        } else {
            handler.postDelayed(runnable, Math.max(0, delayMs));
        }
    }

    public void execute(Runnable runnable) {
        handler.post(runnable);
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void runOnWorkerThread(Runnable runnable) {
        postRunnable(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public void cancelRunnable(Runnable runnable) {
        cancel(runnable);
    }

    public void remove(Runnable runnable) {
        cancel(runnable);
    }

    public void setPriority(int priority) {
        thread.setPriority(priority);
    }
}
