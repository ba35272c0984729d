/*
 * Keeps a JobIntentService job blocked until data arrives or 60 seconds pass. startJob queues
 * enqueueJob on Utils.globalQueue, and onDataReceived queues wakeUp there too. The pending flag
 * and wakeLatch, guarded by lock, ensure at most one job is queued or waiting.
 */
package com.cyvevo.ondjoss.components;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.cyvevo.ondjoss.AppShell;

import java.util.concurrent.CountDownLatch;

import app.util.Utils;

public class KeepAliveJob extends JobIntentService {
    private static final Object lock = new Object();
    private static volatile CountDownLatch wakeLatch;
    private static volatile boolean pending;
    private static Runnable timeoutRunnable = () -> wakeUp();

    public static void onDataReceived() {
        Utils.globalQueue.post(() -> wakeUp());
    }

    /**
     * Also run by the timeout; clearing pending means a job started after this wake-up returns at
     * once.
     */
    private static void wakeUp() {
        synchronized (lock) {
            if (wakeLatch != null) wakeLatch.countDown();
            if (pending) pending = false;
        }
    }

    private static void enqueueJob() {
        // Unlocked check, but it runs only on globalQueue, like wakeUp's posted calls.
        if (pending || wakeLatch != null) return;
        try {
            synchronized (lock) {
                pending = true;
            }
            JobIntentService.enqueueWork(AppShell.context, com.cyvevo.ondjoss.components.KeepAliveJob.class, 1000, new Intent());
        } catch (Exception e) {
            synchronized (lock) {
                // Resetting pending lets a later startJob try enqueueing again.
                pending = false;
            }
        }
    }

    public static void startJob() {
        Utils.globalQueue.post(() -> enqueueJob());
    }

    // Blocks the job until a wake-up arrives or the timeout fires.
    @Override
    protected void onHandleWork(Intent intent) {
        synchronized (lock) {
            if (!pending) return;
            wakeLatch = new CountDownLatch(1);
        }
        // The timeout calls wakeUp after 60000 ms, so await ends even without data.
        Utils.globalQueue.postDelayed(timeoutRunnable, 60000L);
        try {
            wakeLatch.await();
        } catch (Throwable e) {}
        Utils.globalQueue.cancel(timeoutRunnable);
        synchronized (lock) {
            wakeLatch = null;
        }
    }
}
