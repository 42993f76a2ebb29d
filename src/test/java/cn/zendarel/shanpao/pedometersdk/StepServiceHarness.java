/*
 * Base class for the service tests, doing the host's part on a Robolectric phone. Before each test
 * it clears the StepSettings and PreferenceStore singletons and takes the application and its
 * shadow sensor manager. After each test it destroys the service and closes the database. start
 * adds the given sensors, creates StepService, waits for its first poll and sensor registration,
 * then records every callback value in told. feed, flush, idle and await move the main looper and
 * the sensor executor forward so a test can assert right after a reading; the other helpers reach
 * the service's fields and database by reflection.
 */
package cn.zendarel.shanpao.pedometersdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import cn.zendarel.shanpao.pedometerlib.entity.UserStepInfoEntity;
import cn.zendarel.shanpao.pedometerlib.utils.DateUtil;
import cn.zendarel.shanpao.pedometersdk.database.StepDao;
import cn.zendarel.shanpao.pedometersdk.service.PreferenceStore;
import cn.zendarel.shanpao.pedometersdk.settings.StepSettings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: the phone's sensors, starting StepService as Android does, feeding readings.
 */
public abstract class StepServiceHarness {

    protected static final long DAY = 24 * 60 * 60 * 1000L;

    protected Application app;
    protected ShadowSensorManager sensors;
    /**
     * Each test adds only the sensors it names, so these three are the pool the service picks its
     * best sensor from.
     */
    protected final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    protected final Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
    protected final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    protected ServiceController<StepService> controller;
    protected StepService service;
    /** What the registered StepCallback was told. */
    protected final List<Long> told = new ArrayList<>();

    @Before
    public void setUpPhone() {
        // the settings singletons outlive a test's application
        ReflectionHelpers.setStaticField(StepSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    @After
    public void stopService() {
        // controller is null when a test never started the service or destroyed it itself.
        if (controller != null) {
            controller.destroy();
        }
        // The static field is read directly because getInstance would open a database just to
        // close it.
        if (StepDao.instance != null) {
            StepDao.instance.close();
        }
    }

    /** Starts StepService on a phone with these sensors, once its first poll and its sensor are up. */
    protected StepService start(Sensor... phoneSensors) {
        for (Sensor sensor : phoneSensors) {
            sensors.addSensor(sensor);
        }
        // Only onCreate runs, with no intent; tests that check startCommand call it themselves
        // through controller.
        controller = Robolectric.buildService(StepService.class).create();
        service = controller.get();
        // firstRun stays true until the service's first poll is done. Also waiting for a listener
        // means the chosen sensor is registered before any reading is fed.
        await(() -> !(boolean) ReflectionHelpers.getField(service, "firstRun") && !sensors.getListeners().isEmpty());
        // Registering reports the current total at once, so told starts with the steps the service
        // began with.
        service.registerCallback(told::add);
        return service;
    }

    protected void feed(Sensor sensor, float value, long timestampNanos) {
        // Three values are sent so the same helper serves the accelerometer's x, y and z.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{value, 0, 0}).setTimestamp(timestampNanos).build());
        flush();
    }

    /** Lets the main looper deliver what is due, the sensor thread finish its work and the steps arrive. */
    protected void flush() {
        idle();
        Object sensorController = ReflectionHelpers.getField(service, "sensorController");
        try {
            // An empty task run on the sensor controller's executor and waited for returns only
            // after the tasks queued ahead of it, if the executor runs them in order; the second
            // idle then delivers what they posted.
            ReflectionHelpers.<ExecutorService>getField(sensorController, "executor").submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier condition) {
        // Up to 1000 tries 10 ms apart, about ten seconds plus idle time, before the test fails.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected Object runningSensor() {
        // Taken as the service's one active sensor; the tests expect only one listener registered
        // at a time.
        return sensors.getListeners().get(0);
    }

    protected UserStepInfoEntity savedToday() {
        return StepDao.getInstance(app).getTodayEntity("");
    }

    protected UserStepInfoEntity stepInfo() {
        return ReflectionHelpers.getField(service, "stepInfo");
    }

    /** Moves today's record, in memory and in the database, to yesterday, as if the service ran since then. */
    protected void makeTodayYesterday() {
        // For example, with today starting at 00:00, the day starts at yesterday's 00:00 and
        // finishes at yesterday's 12:00.
        long yesterday = DateUtil.getTodayStartMillis() - DAY;
        // The row is found by the in-memory record's current start time, so the database must be
        // updated before that start time is changed on the next line.
        database().execSQL("update userstepinfo set start_time=?, finish_time=? where start_time=?",
                new Object[]{yesterday, yesterday + DAY / 2, stepInfo().getStartTime()});
        stepInfo().setStartTime(yesterday);
    }

    protected SQLiteDatabase database() {
        return ReflectionHelpers.getField(StepDao.getInstance(app), "db");
    }

    protected Intent lastBroadcast(String action) {
        // Keeps the last broadcast with this action, or null if none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
