/*
 * Tests StepService's counting and bookkeeping on a simulated phone through StepServiceHarness. It
 * checks which sensor is chosen, and how step-counter totals, detector events and accelerometer
 * swings become today's steps. It also checks how steps are saved, broadcast and passed to
 * callbacks. Other tests cover the start command, day changes, distance, walking time and
 * calories, the target, the sensor-type broadcast with its fallback, and what a stop releases.
 * Readings carry timestamps in nanoseconds, and each assertion follows a feed or flush that has
 * let the service's threads and main looper finish.
 */
package cn.zendarel.shanpao.pedometersdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import cn.zendarel.shanpao.pedometerlib.callback.StepCallback;
import cn.zendarel.shanpao.pedometerlib.entity.UserStepInfoEntity;
import cn.zendarel.shanpao.pedometerlib.utils.DateUtil;
import cn.zendarel.shanpao.pedometersdk.database.StepDao;
import cn.zendarel.shanpao.pedometersdk.sensor.AccelerometerSensor;
import cn.zendarel.shanpao.pedometersdk.sensor.StepCounterSensor;
import cn.zendarel.shanpao.pedometersdk.sensor.StepDetectorSensor;
import cn.zendarel.shanpao.pedometersdk.service.CalorieCalculator;
import cn.zendarel.shanpao.pedometersdk.settings.StepSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest extends StepServiceHarness {

    /**
     * One second in nanoseconds, the unit of sensor event timestamps.
     */
    private static final long SECOND = 1_000_000_000L;

    @Test
    public void startLoadsTodayFromTheDatabaseAndGoesOnFromTheStoredCounter() {
        UserStepInfoEntity today = StepDao.getInstance(app).getTodayEntity("");
        today.setStepNum(300);
        today.setmStepCountNum(5000);
        StepDao.getInstance(app).checkEntity(today, true);
        database().execSQL("update userstepinfo set pre_active_time=?", new Object[]{System.currentTimeMillis() - 10 * 60_000});

        start(counter, detector, accelerometer);

        assertEquals(300, service.getTodaySteps());
        assertEquals(300, lastBroadcast("android.intent.action.NOTIFY_SDK_STEP_INIT").getIntExtra("today_step", -1));
        assertTrue(runningSensor() instanceof StepCounterSensor);
        // stopped for ten minutes on a step counter: the stored total is the baseline, so no reading is lost
        feed(counter, 5012, SECOND);
        // 5012 minus the stored 5000 gives 12, so 300 becomes 312.
        assertEquals(312, service.getTodaySteps());
        boolean listensForTheScreenAndTime = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = receiver.getIntentFilter();
            // One receiver must listen for the screen going off, the date changing and the
            // sensor-type action.
            listensForTheScreenAndTime |= filter.hasAction(Intent.ACTION_SCREEN_OFF) && filter.hasAction(Intent.ACTION_DATE_CHANGED)
                    && filter.hasAction("cn.zendarel.shanpao.pedometer.sensertype.change");
        }
        assertTrue(listensForTheScreenAndTime);
    }

    @Test
    public void theBestSensorThePhoneHasIsChosen() {
        // The service prefers the step counter, then the step detector, then the accelerometer.
        // Sensors added after the start take effect only on restartSensor.
        start(accelerometer);
        assertTrue(runningSensor() instanceof AccelerometerSensor);
        sensors.addSensor(detector);
        service.restartSensor(1);
        flush();
        assertTrue(runningSensor() instanceof StepDetectorSensor);
        sensors.addSensor(counter);
        service.restartSensor(1);
        flush();
        assertTrue(runningSensor() instanceof StepCounterSensor);
    }

    @Test
    public void startCommandStoresTheWeightAndSyncsOnlyWhenFromTheApp() {
        start(counter);
        service.setTodaySteps(500);
        controller.withIntent(new Intent().putExtra("user_weight", 72.5).putExtra("is_from_act", false)).startCommand(0, 1);
        assertEquals(72.5f, app.getSharedPreferences("step_service_info", 0).getFloat("user_weight", 0), 0);
        assertNotEquals(500, savedToday().getStepNum());
        controller.withIntent(new Intent().putExtra("user_weight", 80.0)).startCommand(0, 2);
        assertEquals(80f, app.getSharedPreferences("step_service_info", 0).getFloat("user_weight", 0), 0);
        assertEquals(500, savedToday().getStepNum());
    }

    @Test
    public void stepCounterTotalsBecomeIncrements() {
        start(counter);
        int before = service.getTodaySteps();
        // 1000 is the baseline. 1010 adds 10, and 30, being below 1010, is taken as a counter
        // restart and adds all 30, for 40 in all.
        feed(counter, 1000, SECOND);
        assertEquals("the first reading is a baseline", before, service.getTodaySteps());
        feed(counter, 1010, 11 * SECOND);
        feed(counter, 30, 21 * SECOND);
        assertEquals("a lower total is a restart", before + 40, service.getTodaySteps());
        // The callback and the step-change broadcast both carry the new total.
        assertEquals(Long.valueOf(before + 40), told.get(told.size() - 1));
        assertEquals(before + 40, lastBroadcast("android.intent.action.NOTIFY_SDK_STEP_CHANGE").getIntExtra("today_step", -1));
    }

    @Test
    public void stepDetectorReportsAreCounted() {
        start(detector);
        int before = service.getTodaySteps();
        for (int i = 1; i <= 3; i++) {
            // Each detector event counts as one step.
            feed(detector, 1, i * SECOND);
        }
        assertEquals(before + 3, service.getTodaySteps());
    }

    @Test
    public void accelerometerCountsOnlyWalkingConfirmedInItsWindow() throws InterruptedException {
        start(accelerometer);
        int before = service.getTodaySteps();
        long[] sample = {0};
        walk(3, sample);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // Three steps fall short of what the window needs, and moving the looper 3.6 s ends the
        // window with nothing counted.
        assertEquals("a few steps in 3.5 s are no walk", before, service.getTodaySteps());
        walk(6, sample);
        // A snapshot of the threads, so only timers started after it are checked below.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // Six steps confirm walking, yet none are counted while the window is still running.
        assertEquals("steps are held back until the window ends", before, service.getTodaySteps());
        walk(2, sample);
        // The next two steps release the six held ones and add one each: 6 + 2 = 8.
        assertEquals("the held steps, then one for each", before + 6 + 2, service.getTodaySteps());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(12_000);
                assertFalse("the timer that ends the walk stops with it", thread.isAlive());
            }
        }
    }

    /** Steps as an accelerometer sees them: three high samples, three low, 40 ms apart. */
    private void walk(int steps, long[] sample) throws InterruptedException {
        for (int i = 0; i < steps * 6; i++) {
            // Sample n carries the timestamp n tenths of a second, while the real pause between
            // samples is 40 ms.
            feed(accelerometer, i % 6 < 3 ? 30 : 0, ++sample[0] * SECOND / 10);
            Thread.sleep(40);
        }
    }

    @Test
    public void implausibleIncrementsAreDropped() {
        start(counter);
        int before = service.getTodaySteps();
        feed(counter, 1000, SECOND);
        feed(counter, 1003, 11 * SECOND);
        feed(counter, 1020, 12 * SECOND);
        feed(counter, 1022, 22 * SECOND);
        // 1000 is the baseline and 1003 adds 3 over 10 s. 1020 comes 1 s later, 17 steps, and is
        // dropped, but it becomes the new base. 1022 then adds 2, for 5 in all.
        assertEquals("17 steps in one second are more than 5 a second", before + 5, service.getTodaySteps());
    }

    @Test
    public void callbacksAreToldUntilUnregistered() {
        start(counter);
        List<Long> second = new ArrayList<>();
        StepCallback callback = second::add;
        service.registerCallback(callback);
        // Registering reports the current total at once.
        assertEquals(List.of((long) service.getTodaySteps()), second);
        service.setTodaySteps(service.getTodaySteps() + 10);
        service.unregisterCallback(callback);
        service.setTodaySteps(service.getTodaySteps() + 10);
        // The registration and one change; the change after unregistering is not reported.
        assertEquals(2, second.size());
        assertEquals(Long.valueOf(service.getTodaySteps()), told.get(told.size() - 1));
    }

    @Test
    public void stepsAreSavedOnTheWayAndADayChangeStartsANewDay() {
        start(counter);
        feed(counter, 1000, SECOND);
        feed(counter, 1012, 11 * SECOND);
        // 1012 minus the baseline 1000 gives 12 new steps, more than 10, so they are written at
        // once.
        assertEquals("more than 10 new steps are saved", service.getTodaySteps(), savedToday().getStepNum());
        service.setTodaySteps(service.getTodaySteps() + 5);
        Object sensorBefore = runningSensor();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        flush();
        // The screen going off saves the 5 steps set directly.
        assertEquals(service.getTodaySteps(), savedToday().getStepNum());
        assertNotSame("the screen going off restarts the sensor", sensorBefore, runningSensor());

        int yesterdaySteps = service.getTodaySteps();
        makeTodayYesterday();
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle();
        // The date change with the record moved to yesterday starts today at 0 and tells
        // callbacks.
        assertEquals(0, service.getTodaySteps());
        assertEquals(Long.valueOf(0), told.get(told.size() - 1));
        UserStepInfoEntity yesterday = StepDao.getInstance(app).getRecentEntities().get(0);
        assertEquals(DateUtil.getTodayStartMillis() - DAY, yesterday.getStartTime());
        // Yesterday's row keeps the steps counted before the change.
        assertEquals(yesterdaySteps, yesterday.getStepNum());
        service.setTodaySteps(7);
        service.updateCurrentSteps();
        // Later saves go to the new day's record.
        assertEquals(7, savedToday().getStepNum());
    }

    @Test
    public void todaysFiguresComeFromTheSteps() {
        start(counter);
        feed(counter, 1000, SECOND);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            // Readings at 10, 19, …, 91 s each add 30 steps, 3.3 a second, under the rate limit.
            feed(counter, 1000 + 30 * i, (1 + 9 * i) * SECOND);
        }
        int steps = service.getTodaySteps();
        // For example, 300 steps give (int) (0.70549995 × 300) = (int) 211.65 = 211.
        assertEquals((int) (0.70549995F * steps), service.getDistance());
        // The ten step reports give nine gaps of 9 s, 81 s in all; the gap after the baseline
        // reading is not counted.
        assertEquals("time between step reports under 10 s is walking time", 81_000, service.getEffectiveStepTimeInMillis());
        int calories = service.getUserStepCalorie(180, 80);
        // getUserStepCalorie(height, weight) is expected to call estimateCalories with the weight
        // first and 81 s of walking; the next line shows that swapped arguments give another
        // result.
        assertEquals(CalorieCalculator.estimateCalories(80, 180, 81, steps), calories);
        assertNotEquals(CalorieCalculator.estimateCalories(180, 80, 81, steps), calories);
    }

    @Test
    public void theTargetIsStoredAndSent() {
        start(counter);
        service.setTodayTargetSteps(8000);
        // A target of 0 is ignored, so 8000 stays stored.
        service.setTodayTargetSteps(0);
        assertEquals(8000, StepSettings.getInstance(app).getStepTarget());
        service.setTodaySteps(service.getTodaySteps() + 1);
        assertEquals(8000, lastBroadcast("android.intent.action.NOTIFY_SDK_STEP_CHANGE").getIntExtra("target_step", -1));
    }

    @Test
    public void todaysStepsOnlyGoUp() {
        start(counter);
        service.setTodaySteps(500);
        // setTodaySteps ignores a lower value, and so does initTodaySteps on the next line with
        // 450; 600 is higher and is taken and reported.
        service.setTodaySteps(400);
        service.initTodaySteps(450);
        assertEquals(500, service.getTodaySteps());
        service.initTodaySteps(600);
        assertEquals(600, service.getTodaySteps());
        assertEquals(Long.valueOf(600), told.get(told.size() - 1));
    }

    @Test
    public void aNewUserIdentityIsSaved() {
        start(counter);
        service.userIdentityChanged("user-42");
        // The identity is written onto the most recent stored day.
        assertEquals("user-42", StepDao.getInstance(app).getRecentEntities().get(0).getUserIdentity());
    }

    @Test
    public void clearingStartsTheDayAgain() {
        start(counter);
        service.setTodaySteps(900);
        service.clearStepData();
        assertEquals(0, service.getTodaySteps());
        assertEquals(0, savedToday().getStepNum());
        assertEquals(Long.valueOf(0), told.get(told.size() - 1));
    }

    @Test
    public void theSensorTypeBroadcastSwitchesSensors() {
        start(counter, detector);
        // In these assertions type 3 selects the step detector and type 1 the step counter.
        app.sendBroadcast(new Intent("cn.zendarel.shanpao.pedometer.sensertype.change").putExtra("sensor_type", 3));
        flush();
        assertTrue(runningSensor() instanceof StepDetectorSensor);
        assertEquals(3, service.getSettingSensorType(app));
        int before = service.getTodaySteps();
        feed(detector, 1, SECOND);
        assertEquals(before + 1, service.getTodaySteps());
        service.restartSensor(1);
        flush();
        assertTrue("the setting outlives a restart", runningSensor() instanceof StepDetectorSensor);
        app.sendBroadcast(new Intent("cn.zendarel.shanpao.pedometer.sensertype.change").putExtra("sensor_type", 1));
        flush();
        assertTrue(runningSensor() instanceof StepCounterSensor);
        assertEquals(1, service.getSettingSensorType(app));
    }

    @Test
    public void aSensorThePhoneLacksFallsBackToTheBestItHas() {
        start(detector);
        // The phone has no sensor for type 4, so the detector runs and the setting reads 1.
        app.sendBroadcast(new Intent("cn.zendarel.shanpao.pedometer.sensertype.change").putExtra("sensor_type", 4));
        flush();
        assertTrue(runningSensor() instanceof StepDetectorSensor);
        assertEquals(1, service.getSettingSensorType(app));
    }

    @Test
    public void stopSavesAndReleasesEverything() throws InterruptedException {
        start(counter);
        service.setTodaySteps(700);
        ExecutorService sensorThread = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "sensorController"), "executor");
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the sensor executor, so the registration that restartSensor queues
        // cannot run before the service is destroyed.
        sensorThread.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A crash of the queued task would surface on the executor's thread, so the default
        // uncaught handler collects it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        service.restartSensor(1);
        controller.destroy();
        // Set to null so the harness's @After does not destroy the service a second time.
        controller = null;
        // Releasing the latch lets the queued registration run after the stop.
        busy.countDown();
        sensorThread.shutdown();
        sensorThread.awaitTermination(5, TimeUnit.SECONDS);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("a sensor registration still queued at the stop is dropped", List.of(), crashes);
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNull("the database is closed", StepDao.instance);
        // savedToday reopens the database through getInstance and finds the 700 steps saved by the
        // stop.
        assertEquals(700, savedToday().getStepNum());
    }
}
