package com.zalvotor;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Keeps what a call settles its Promise with, and prints it under a label when given one. */
class RecordingPromise implements Promise {
    private final String label;
    private final CountDownLatch settled = new CountDownLatch(1);
    volatile Object value;
    volatile String rejectCode;
    volatile Throwable rejectError;

    RecordingPromise(String label) {
        this.label = label;
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        settle("resolved " + value);
    }

    @Override
    public void reject(String code, String message) {
        rejectCode = code;
        settle("rejected " + code + ": " + message);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        rejectError = throwable;
        reject(code, String.valueOf(throwable));
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, throwable);
    }

    private void settle(String outcome) {
        if (label != null) {
            System.out.println(label + " " + outcome);
        }
        settled.countDown();
    }

    /** Waits, bounded, for the Promise to settle; false when it has not. */
    boolean await() throws InterruptedException {
        return settled.await(30, TimeUnit.SECONDS);
    }
}
