/*
 * Forwards detector events as steps: the first value, cast to int, goes through the base rate
 * check and is then sent to listeners. Work runs on the executor when one is set.
 */
package cn.zendarel.shanpao.pedometersdk.sensor;

import android.hardware.SensorEvent;

import cn.zendarel.shanpao.pedometerlib.utils.PLog;

/**
 * 计步传感器
 */
public class StepDetectorSensor extends StepSensor {

    public StepDetectorSensor() {
    }

    private void processEvent(SensorEvent event) {
        float[] values = event.values;
        if (values != null && values.length > 0) {
            // A value of 0 or less is rejected by shouldCount.
            int step = (int) values[0];

            PLog.p("StepDetectorSensor step=" + step);
            if (shouldCount(step, event.timestamp)) {
                notifyStep(step);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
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
