/*
 * Chooses which Android step source to drive (the hardware step counter, the step detector or the
 * accelerometer), wraps it in a matching StepSensor and registers it with the SensorManager from a
 * single background executor. setSensorType first resolves the requested code against the stored
 * setting, then switchSensor picks a sensor by device support, moves the listeners onto the new
 * StepSensor and unregisters the old one. Type codes are 1 default, 2 accelerometer, 3 step
 * detector, 4 step counter and 5 re-resolve from settings. release unregisters the sensor, drops
 * every reference and shuts the executor down.
 */
package cn.zendarel.shanpao.pedometersdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import cn.zendarel.shanpao.pedometerlib.utils.DeviceUtil;
import cn.zendarel.shanpao.pedometerlib.utils.PLog;
import cn.zendarel.shanpao.pedometersdk.sensor.AccelerometerSensor;
import cn.zendarel.shanpao.pedometersdk.sensor.StepCounterSensor;
import cn.zendarel.shanpao.pedometersdk.sensor.StepDetectorSensor;
import cn.zendarel.shanpao.pedometersdk.sensor.StepSensor;
import cn.zendarel.shanpao.pedometersdk.flags.BitFlags;
import cn.zendarel.shanpao.pedometersdk.listener.StepListener;
import cn.zendarel.shanpao.pedometersdk.settings.StepSettings;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 传感器类型：1默认，2加速度传感器，3计步探测器，4计步传感器，5按配置重新选择
public class StepSensorController {

    private StepListener listener;
    private StepService stepService;
    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private StepSensor stepSensor;
    /**
     * Listeners gathered by addListener; a new StepSensor is seeded from this list only when no
     * StepSensor is active, otherwise it takes the outgoing sensor's own list.
     */
    private ArrayList<StepListener> listeners = new ArrayList<>();
    /**
     * Runs sensor registration off the caller's thread and is handed to each new StepSensor
     * through setExecutor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public StepSensorController(Context context, StepListener stepListener, StepService stepService) {
        this.context = context;
        listener = stepListener;
        this.stepService = stepService;
        // No StepSensor exists yet, so the listener lands only in the controller list and reaches
        // the first sensor that switchSensor creates.
        addListener(listener);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private void registerListener() {
        // The task reads the stepSensor and sensor fields when it runs, not when it is queued, so
        // it registers whatever pair is current at that moment.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // release() may have run since this was queued
                SensorManager manager = sensorManager;
                if (manager != null) {
                    manager.registerListener(stepSensor, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        });
    }

    /**
     * Does nothing when the controller is stopped or the active source is not the step counter.
     */
    public void resetCounter() {
        if (stepSensor != null && stepSensor instanceof StepCounterSensor) {
            ((StepCounterSensor) stepSensor).reset();
        }
    }

    public void setLastCount(int lastCount) {
        if (stepSensor != null && stepSensor instanceof StepCounterSensor) {
            ((StepCounterSensor) stepSensor).setLastCount(lastCount);
        }
    }

    public void addListener(StepListener stepListener) {
        if (stepListener == null) {
            return;
        }
        if (!listeners.contains(stepListener)) {
            listeners.add(stepListener);
        }

        if (stepSensor != null) {
            stepSensor.addListener(stepListener);
        }
    }

    /**
     * Returns 0 unless a StepCounterSensor is active.
     */
    public int getLastCount() {
        int lastCount = 0;
        if (stepSensor != null && stepSensor instanceof StepCounterSensor) {
            lastCount = ((StepCounterSensor) stepSensor).getLastCount();
        }
        return lastCount;
    }

    /**
     * The argument matters only when the stored setting is 1: with setting 3, for example, the
     * detector is requested whatever is passed.
     */
    public void setSensorType(int sensorType) {
        sensorType = resolveSensorType(sensorType);
        switchSensor(sensorType);
    }

    /**
     * The sensor field is kept, so after this isStopped reports true until switchSensor installs a
     * new StepSensor.
     */
    public void stopSensor() {
        if (stepSensor != null) {
            sensorManager.unregisterListener(stepSensor);
            stepSensor.clear();
            stepSensor = null;
        }
    }

    // 变更传感器类型
    public void switchSensor(int sensorType) {
        // resolveSensorType(0) gives the stored setting, or 4/3/2 by device support when the
        // setting is 1.
        if (sensorType == 5) {
            sensorType = resolveSensorType(0);
        }
        //如果是默认或者计步传感器，并且支持计步传感器
        if ((sensorType == 1 || sensorType == 4) && DeviceUtil.isSupportStepCounterSensor(context)) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        } else if ((sensorType == 1 || sensorType == 3) && DeviceUtil.isSupportStepDetectorSensor(context)) {
            // 使用计步探测器
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        } else {
            // 使用加速度传感器
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // When no default sensor of the chosen kind exists, the current StepSensor stays
        // registered unchanged.
        if (sensor != null) {
            StepSensor newSensor;
            switch (sensor.getType()) {
                case Sensor.TYPE_STEP_COUNTER:
                    // 当前为计步传感器
                    newSensor = new StepCounterSensor();
                    PLog.p("当前为计步传感器");
                    break;
                case Sensor.TYPE_STEP_DETECTOR:
                    // 当前为计步探测器
                    PLog.p("当前为计步探测器");
                    newSensor = new StepDetectorSensor();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    // 当前为加速度传感器
                    PLog.p("当前为加速度传感器");
                    newSensor = new AccelerometerSensor();
                    break;
                default:
                    newSensor = null;
                    break;
            }
            // The old counter is reset and its listeners copied before it is unregistered and
            // cleared, so every listener keeps receiving steps from the replacement.
            if (stepSensor != null) {
                if (stepSensor instanceof StepCounterSensor) {
                    ((StepCounterSensor) stepSensor).reset();
                }
                newSensor.addListeners(stepSensor.getListeners());
                sensorManager.unregisterListener(stepSensor);
                stepSensor.clear();
                stepSensor = null;
            } else {
                newSensor.addListeners(listeners);
            }
            stepSensor = newSensor;
            // Whichever branch runs, the new StepSensor gets an executor before registration is
            // queued.
            if (executor != null) {
                newSensor.setExecutor(executor);
                registerListener();
            } else {
                executor = Executors.newSingleThreadExecutor();
                newSensor.setExecutor(executor);
                registerListener();
            }
        }
    }

    /**
     * Returns the stored setting unless it is 1; only then is the device default probed.
     */
    public int resolveSensorType(int defaultSensorType) {
        int sensorType;
        int settingType = StepSettings.getInstance(context).getStepSetting(1);
        if (settingType == 1) {
            sensorType = defaultSensorType(defaultSensorType);
        } else {
            sensorType = settingType;
        }
        return sensorType;
    }

    /**
     * stopSensor already clears and nulls stepSensor; the later lines drop the remaining
     * references and stop the executor.
     */
    public void release() {
        stopSensor();
        if (stepSensor != null) {
            stepSensor.clear();
        }
        if (listeners != null) {
            listeners.clear();
        }
        listeners = null;
        sensor = null;
        sensorManager = null;
        context = null;
        listener = null;
        stepService = null;
        stepSensor = null;
        executor.shutdown();
    }

    /**
     * Probes the SensorManager in order: 4 when a step counter exists, else 3 for a step detector,
     * else 2.
     */
    public int defaultSensorType(int settingSensorType) {
        if (DeviceUtil.isSamsung() && BitFlags.hasFlag(settingSensorType, 1)) {
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
            return 4;
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null) {
            return 3;
        }
        return 2;
    }

    /**
     * True before the first successful switchSensor and after stopSensor or release.
     */
    public boolean isStopped() {
        return stepSensor == null;
    }
}
