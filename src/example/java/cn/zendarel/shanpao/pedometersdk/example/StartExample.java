/*
 * Runs a demonstration of the step service end to end as a JUnit test under Robolectric, with main
 * starting it through JUnitCore so it also runs as a plain program. The test starts an ApiServer
 * and gives the phone a step counter, a step detector, an accelerometer, an IMEI and an Android
 * ID. It creates StepService with a weight extra, feeds four step-counter totals and prints the
 * derived steps, distance and calories. It then makes the network calls in order: guest id, base
 * info, step query, daily event logs and arithmetic file download. It waits with sleeps or polls
 * of the server or file, since those calls finish on other threads.
 */
package cn.zendarel.shanpao.pedometersdk.example;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import apistandin.ApiServer;
import cn.zendarel.shanpao.pedometerlib.callback.ResposeCallBack;
import cn.zendarel.shanpao.pedometersdk.StepService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric, as Android's stand-in, against the API server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        // JUnitCore runs the class through its @RunWith runner, so the Robolectric environment is
        // set up just as in a test build.
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed, so a calling script can tell a failed run
        // apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start();
        Application phone = RuntimeEnvironment.getApplication();
        // The sensors are added before the service is created because the service picks its sensor
        // from those present when it starts; sensors added later are only seen after a
        // restartSensor.
        ShadowSensorManager sensors = shadowOf((SensorManager) phone.getSystemService(Context.SENSOR_SERVICE));
        // Kept in a variable because each reading below is built with this Sensor object as its
        // source.
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(stepCounter);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(phone.getSystemService(TelephonyManager.class)).setImei("860000000000001");
        Settings.Secure.putString(phone.getContentResolver(), Settings.Secure.ANDROID_ID, "8f2a6c41d09e7b35");

        // The user_weight extra arrives through startCommand as on a real start, and the service
        // stores it in the step_service_info preferences.
        StepService service = Robolectric.buildService(StepService.class, new Intent().putExtra("user_weight", 65.0))
                .create().startCommand(0, 1).get();
        service.registerCallback(steps -> System.out.println("StepCallback.onStepChange: " + steps));
        // The service's first poll runs off the main thread; settle gives it time and then
        // delivers what it posted.
        settle();
        System.out.println("steps before the readings (the service's first poll): " + service.getTodaySteps());
        // These are cumulative counter totals. The first is a baseline and later ones add their
        // differences: 12, 14 and 15, or 41 steps if each passes the service's rate check.
        int[] totals = {5210, 5222, 5236, 5251};
        for (int i = 0; i < totals.length; i++) {
            System.out.println("step counter reads " + totals[i]);
            // Timestamps are (i + 1) * 10 s in nanoseconds, so the largest increment, 15 steps in
            // 10 s, stays well under the 5-steps-a-second limit that StepServiceTest checks.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                    .setValues(new float[]{totals[i]}).setTimestamp((i + 1) * 10_000_000_000L).build());
            settle();
            // a few seconds of walking between the readings
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        // getUserStepCalorie takes the height before the weight. The distance is the step count
        // times about 0.7055 m.
        System.out.println("today's steps: " + service.getTodaySteps() + ", distance: " + service.getDistance()
                + " m, calories (170 cm, 65 kg): " + service.getUserStepCalorie(170, 65));

        // Fetched first because the upload and the step query below both need the guest id.
        String guestId = call(callback -> service.getGuestId("demo-app-key", callback));
        System.out.println("guest id: " + guestId);
        service.uploadBaseInfo("demo-app-key", "860000000000001", "phone", "demo-channel", "demo-brand", "demo-model",
                "15", "1.0", "1", "Android", guestId, "demo-user");
        // The API takes seconds, so the query window below is one day either side of now.
        long now = System.currentTimeMillis() / 1000;
        // uploadBaseInfo returns at once and works on another thread, so this waits up to 5 s (50
        // × 100 ms) for the server to record the device.
        for (int i = 0; i < 50 && server.devices.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The extra second lets the stored days that the base-info upload sends after the device
        // reach the server before the query.
        Thread.sleep(1000);
        System.out.println("device info the server holds: " + server.devices);
        System.out.println("steps queried back: " + call(callback ->
                service.getStepDataBydate("demo-app-key", guestId, now - 86400, now + 86400, callback)));
        // There is no callback for the daily event logs, so the fixed 4.5 s sleep is the only wait
        // for them.
        service.resetDailyUpload("demo-user", "1.0");
        Thread.sleep(4500);
        System.out.println("event logs the server holds: " + server.events.size());
        // The published version 2 is newer than the version 1 passed to checkPluginUpdate below,
        // so the 4096-byte file is downloaded to that path.
        server.publishArithmetic(2, new byte[4096]);
        File arithmetic = new File(phone.getFilesDir(), "arithmetic.so");
        service.checkPluginUpdate("demo-app-key", 1, 1, arithmetic.getPath());
        // The file can appear before its last bytes are written, hence the extra 200 ms after it
        // exists.
        for (int i = 0; i < 50 && !arithmetic.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        System.out.println("downloaded arithmetic file: " + arithmetic.length() + " bytes");
    }

    /**
     * The sleep gives the service's worker threads time, and idle then runs everything they posted
     * to Robolectric's main looper.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An API call that reports its one answer through the ResposeCallBack it is given.
     */
    public interface Call {
        void start(ResposeCallBack callback);
    }

    /** Runs one API call and returns what comes back: its data, or "failure RESULT: MESSAGE". */
    public static String call(Call call) throws InterruptedException {
        // A queue hands the answer from whichever thread calls back to the waiting test thread.
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        call.start(new ResposeCallBack() {
            @Override
            public void onSuccess(int code, String data) {
                answer.add(data);
            }

            @Override
            public void onFailure(int code, String message) {
                // A refusal becomes one string, e.g. "failure 10002: unknown guest_id".
                answer.add("failure " + code + ": " + message);
            }
        });
        // Gives null if no answer arrives within ten seconds, so a call that never answers does
        // not block forever.
        return answer.poll(10, TimeUnit.SECONDS);
    }
}
