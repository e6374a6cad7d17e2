/*
 * Measures the download speed over a span of time from the device's total received bytes.
 */
package com.zalvotor;

import android.net.TrafficStats;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkSpeedSampler {

    /** Calls back on a timer thread, after sampleDurationMillis, with the kilobits per second. */
    public void requestSample(final NetworkSpeedSamplerCallback callback, final int sampleDurationMillis) {
        final long startRxBytes = TrafficStats.getTotalRxBytes();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long receivedBytes = TrafficStats.getTotalRxBytes() - startRxBytes;
                // bits per millisecond are kilobits per second
                callback.onSpeedMeasured(receivedBytes * 8.0 / sampleDurationMillis);
                timer.cancel();
            }
        }, sampleDurationMillis);
    }
}
