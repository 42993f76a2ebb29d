// Stand-in for the host library's device helper: what the phone has, read from its sensors and Build.
package cn.zendarel.shanpao.pedometerlib.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

public class DeviceUtil {

    public static boolean isSupportStepCounterSensor(Context context) {
        return hasSensor(context, Sensor.TYPE_STEP_COUNTER);
    }

    public static boolean isSupportStepDetectorSensor(Context context) {
        return hasSensor(context, Sensor.TYPE_STEP_DETECTOR);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static boolean hasSensor(Context context, int type) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(type) != null;
    }
}
