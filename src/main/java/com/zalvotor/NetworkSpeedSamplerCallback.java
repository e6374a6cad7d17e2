/*
 * Receives the kilobits per second measured by NetworkSpeedSampler.
 */
package com.zalvotor;

public interface NetworkSpeedSamplerCallback {
    void onSpeedMeasured(double kbps);
}
