/*
 * Turns the cumulative step counter into per-event increments. lastCount holds the previous
 * reading, with 0 meaning no baseline, so the first event after creation or reset only records the
 * baseline. Increments that pass shouldCount are sent to listeners.
 */
package cn.zendarel.shanpao.pedometersdk.sensor;

import android.hardware.SensorEvent;

import cn.zendarel.shanpao.pedometerlib.utils.PLog;

/**
 * 计步传感器监听类
 */
public class StepCounterSensor extends StepSensor {

    private int lastCount = 0;

    public StepCounterSensor() {
    }

    @Override
    public void clear() {
        super.clear();
    }

    public void processEvent(SensorEvent event) {
        float[] values = event.values;
        if (values != null && values.length > 0) {
            int stepCount = (int) values[0];
            PLog.p("step counter sensor stepCount= " + stepCount);
            if (this.lastCount > 0) {
                // Example: 1200 then 1215 gives 15; a drop to 30 after 1200 means the counter
                // restarted, so 30 is used.
                int stepAdd = stepCount - this.lastCount;
                if (stepAdd < 0) {
                    stepAdd = stepCount;
                }
                PLog.p("step counter sensor increaseStep= " + stepAdd);
                if (shouldCount(stepAdd, event.timestamp)) {
                    notifyStep(stepAdd);
                }
            }
            this.lastCount = stepCount;
        }
    }

    /**
     * With an earlier reading as baseline, the next event reports every step since that reading.
     */
    public void setLastCount(int lastCount) {
        this.lastCount = lastCount;
    }

    public void reset() {
        this.lastCount = 0;
    }

    public int getLastCount() {
        return this.lastCount;
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        super.onSensorChanged(event);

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
