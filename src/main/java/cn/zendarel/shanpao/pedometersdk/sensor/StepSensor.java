/*
 * Base for the step sources. Subclasses decide how many steps an event holds, filter them with
 * shouldCount and pass them to notifyStep. notifyStep posts each count to a main-looper Handler,
 * which calls every registered StepListener, so listeners run on the main thread.
 */
package cn.zendarel.shanpao.pedometersdk.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.zendarel.shanpao.pedometerlib.utils.DateUtil;
import cn.zendarel.shanpao.pedometersdk.listener.StepListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * 传感器步数监听基类
 */
public class StepSensor implements SensorEventListener {

    /**
     * Null after clear; addListener and addListeners recreate it.
     */
    private ArrayList<StepListener> listeners;

    private final double nanosPerSecond = 1000000000.0;

    private final int sampleLimit = 10000;

    private final int maxStepRate = 5;

    /**
     * Sensor timestamp in nanoseconds of the last accepted batch; 0 until the first one.
     */
    private long lastTimestamp = 0;

    //关联简单线程池
    public ExecutorService executor;

    public StepSensor() {
        this.listeners = new ArrayList<StepListener>();
    }

    public void clear() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    protected void notifyStep(int step) {
        Message message = handler.obtainMessage();
        message.obj = step;
        handler.sendMessage(message);
    }

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                int step = (int) msg.obj;
                if (listeners != null) {
                    for (StepListener listener : listeners) {
                        listener.onStepChanged(step);
                    }
                }
            }
        }
    };

    public void addListener(StepListener listener) {
        if (listener != null && listeners == null) {
            listeners = new ArrayList<StepListener>();
        }
        // Duplicates are skipped here, unlike in addListeners.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addListeners(ArrayList<StepListener> stepListeners) {
        if (stepListeners != null && stepListeners.size() > 0) {
            if (this.listeners == null) {
                this.listeners = new ArrayList<StepListener>();
            }
            this.listeners.addAll(stepListeners);
        }

    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    protected boolean shouldCount(long step, long ts) {
        // Batches over 100 are also capped by getTodayElapsed, which allows two steps per second
        // since the day's start.
        if (step <= 0 || (step > 100 && step > getTodayElapsed())) {
            return false;
        }
        if (this.lastTimestamp == 0) {
            this.lastTimestamp = ts;
            return true;
        }
        // steps/second > max:
        if (ts - this.lastTimestamp < 0 || ((ts - this.lastTimestamp) / this.nanosPerSecond) * this.maxStepRate < step) {
            return false;
        }
        this.lastTimestamp = ts;
        return true;
    }

    public ArrayList<StepListener> getListeners() {
        return listeners;
    }

    public long getTodayElapsed() {
        // At one hour past the day's start this gives 3600 * 2 = 7200.
        return (System.currentTimeMillis() - DateUtil.getTodayStartMillis()) * 2 / 1000;
    }
}
