/*
 * Derives steps from raw accelerometer events. Each event is smoothed by a LowPassFilter, reduced
 * to its magnitude and run through a peak-and-valley detector in computeStep. Steps that pass the
 * base rate check enter a state machine. In state 0 the sensor is idle. In state 1 steps are
 * buffered while a 3.5 s countdown runs. In state 2 steps are reported. When the countdown ends
 * with more than four buffered steps, state 2 begins and a repeating Timer later returns to state
 * 0; otherwise the buffer is dropped, so short bursts are never reported.
 */
package cn.zendarel.shanpao.pedometersdk.sensor;

import android.hardware.SensorEvent;
import android.os.CountDownTimer;

import cn.zendarel.shanpao.pedometerlib.utils.PLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 加速计传感器
 */

public class AccelerometerSensor extends StepSensor {

    /**
     * Steps buffered in states 0 and 1 and not yet reported; reset to 0 when a walk ends or a
     * countdown rejects the burst.
     */
    private int stepCount = 0;

    private final int stepType = 1;

    /**
     * 0 idle, 1 counting during the countdown, 2 walking; written both here and by the timer
     * callbacks.
     */
    private int state = 0;

    private CountDownTimer timer;

    /**
     * Wall-clock time of the last accepted step, read by the walk timer.
     */
    private long lastStepTime = 0;

    private LowPassFilter filter;

    private boolean rising = false;

    private boolean falling = false;

    /**
     * Minimum valley-to-peak swing of the filtered magnitude needed for a step.
     */
    private float peakThreshold = 2.0F;

    /**
     * Reversals smaller than this are ignored as noise.
     */
    private float minDelta = 0.5F;

    private float valley = -1.0F;

    /**
     * -1 marks the detector as unstarted, since a magnitude is never negative.
     */
    private float peak = -1.0F;

    public AccelerometerSensor() {
        initTimer();
    }

    private void processEvent(SensorEvent event) {
        if (event != null) {
            int step = computeStep(event);
            PLog.p("accelerometer sensor step=" + step);
            if (step > 0) {
                if (shouldCount(step, event.timestamp)) {
                    lastStepTime = System.currentTimeMillis();

                    if (state == 0) {

                        state = 1;

                        if (timer != null) {
                            // Only the first step of a burst starts the countdown; the state stays
                            // 1 until the countdown finishes.
                            timer.start();
                        }

                        stepCount++;
                    } else if (state == 1) {

                        stepCount++;
                    } else if (state == 2) {

                        // The first step in state 2 flushes the buffered count with itself, and
                        // later steps report 1 each.
                        if (stepCount != 0) {
                            notifyStep(stepCount + 1);
                            stepCount = 0;
                        } else {
                            notifyStep(1);
                        }
                    }

                }
            }
        }

    }

    // 峰谷检测：滤波后的合加速度从谷到峰的差值超过阈值时记为一步
    private int computeStep(SensorEvent event) {
        int step = 0;
        if (filter == null) {
            filter = new LowPassFilter();
        }

        float[] filtered = filter.filter(event.values);
        double x = filtered[0];
        double y = filtered[1];
        double z = filtered[2];
        float sumAcc = (float) Math.sqrt(x * x + y * y + z * z);

        // The first sample seeds both extremes.
        if (this.peak < 0.0F) {
            this.valley = sumAcc;
            this.peak = sumAcc;
        } else if (this.rising) {
            if (sumAcc > this.peak) {
                this.peak = sumAcc;
            } else {
                // Example: with valley 9.0, peak 11.5 and sample 10.8, the 0.7 drop passes
                // minDelta and the 2.5 swing exceeds 2.0. One step is counted and tracking
                // switches to falling with valley 10.8.
                float delta = this.peak - sumAcc;
                if (delta < this.minDelta) {
                    return step;
                }

                delta = this.peak - this.valley;
                if (delta > this.peakThreshold) {
                    step = 1;
                }

                this.falling = true;
                this.valley = sumAcc;
                this.rising = false;
            }
        } else if (this.falling) {
            if (sumAcc < this.valley) {
                this.valley = sumAcc;
            } else {
                // A rise of at least minDelta above the valley starts a new peak search.
                float delta = sumAcc - this.valley;
                if (delta < this.minDelta) {
                    return step;
                }

                this.rising = true;
                this.falling = false;
                this.peak = sumAcc;
            }
        } else if (sumAcc < this.valley) {
            this.falling = true;
            this.rising = false;
        } else {
            this.falling = false;
            this.rising = true;
        }
        return step;
    }

    private void initTimer() {
        timer = new CountDownTimer(3500, 700) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // More than four steps within the 3.5 s countdown counts as walking.
                if (stepCount > 4) {
                    state = 2;
                    final Timer walkTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Walking ends after 5 s without steps, checked every 4 s. Each
                            // confirmation starts a new Timer thread, which ends with the walk.
                            if (System.currentTimeMillis() - lastStepTime > 5000) {
                                walkTimer.cancel();
                                stepCount = 0;
                                state = 0;
                            }
                        }
                    };
                    // The task runs at once and then every 4 s on the Timer's own thread.
                    walkTimer.schedule(timerTask, 0, 4000);
                } else {
                    // With too few steps the burst is discarded unreported.
                    stepCount = 0;
                    state = 0;
                }
            }
        };
    }

    @Override
    public void clear() {
        super.clear();
        this.filter = null;
        if (this.timer != null) {
            timer.cancel();
            // With the timer nulled, later events in state 0 no longer start a countdown.
            timer = null;
        }
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        super.onSensorChanged(event);

        // Processing goes to the executor when one is set, otherwise it runs on the sensor
        // callback thread.
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    processEvent(event);
                }
            });
        } else {
            processEvent(event);
        }


    }
}
