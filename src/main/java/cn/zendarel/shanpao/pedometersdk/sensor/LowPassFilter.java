/*
 * Smooths three-axis samples with an exponential filter whose weight adapts to the measured sample
 * rate, and returns a fresh copy of the smoothed values.
 */
package cn.zendarel.shanpao.pedometersdk.sensor;

/**
 *低通滤波器
 */

public class LowPassFilter {
    private float alpha = 0.18f;
    private float smoothing = 0.9f;
    private float period = 0;
    private float currentTime = System.nanoTime();
    private float startTime = 0;
    private int count = 0;
    private float[] mres = {0.0f, 0.0f, 0.0f};
    private float[] mxyz = {0.0f, 0.0f, 0.0f};

    public float[] filter(float[] values) {
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
        currentTime = System.nanoTime();
        System.arraycopy(values, 0, mxyz, 0, values.length);
        // Average seconds between samples so far; at 50 Hz this is 0.02, which gives smoothing
        // 0.18/0.20 = 0.9.
        period = 1 / (count++ / ((currentTime - startTime) / 1000000000.0f));
        smoothing = alpha / (alpha + period);
        // The first five calls return zeros, and later output climbs from zero.
        if (count > 5) {
            mres[0] = smoothing * mres[0] + (1 - smoothing) * mxyz[0];
            mres[1] = smoothing * mres[1] + (1 - smoothing) * mxyz[1];
            mres[2] = smoothing * mres[2] + (1 - smoothing) * mxyz[2];
        }
        float[] output = new float[3];

        System.arraycopy(mres, 0, output, 0, mres.length);
        return output;
    }
}
