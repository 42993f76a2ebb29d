/*
 * Tests StepService's network calls against an ApiServer started before each test, using
 * StartExample.call to turn callback calls into return values. Each test sets the phone's Android
 * ID to its own method name, giving it a guest id of its own. The tests cover the base-info upload
 * with the upload and deletion of stored past days, event logs written once a day, one guest id
 * per phone, step upload and query by date, the failure path and the arithmetic file download.
 * Background work is waited for with the harness's await or with fixed sleeps.
 */
package cn.zendarel.shanpao.pedometersdk;

import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import apistandin.ApiServer;
import cn.zendarel.shanpao.pedometerlib.utils.DateUtil;
import cn.zendarel.shanpao.pedometersdk.database.StepDao;

import static cn.zendarel.shanpao.pedometersdk.example.StartExample.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calls to the API server, through StepService and the server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StepApiTest extends StepServiceHarness {

    @Rule
    public final TestName name = new TestName();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // The server hands out one guest id per phone, so a distinct Android ID per test keeps one
        // test's uploads out of another's queries.
        setPhoneUuid(name.getMethodName());
    }

    private void setPhoneUuid(String uuid) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, uuid);
    }

    private String guestId() throws InterruptedException {
        return call(callback -> service.getGuestId("key", callback));
    }

    private JSONArray stepsOnServer(String guestId) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The window runs from two days back to a minute ahead, in seconds, so it covers today and
        // a day moved to yesterday.
        String answer = call(callback -> service.getStepDataBydate("key", guestId, now - 2 * 86400, now + 60, callback));
        return new JSONArray(answer);
    }

    @Test
    public void baseInfoIsUploadedThenStoredDaysAndUploadedPastDaysDeleted() throws Exception {
        start(counter);
        String guestId = guestId();
        service.setTodaySteps(500);
        service.updateCurrentSteps();
        // Moving the saved day to yesterday makes it a finished past day, which uploadBaseInfo
        // uploads and then deletes.
        makeTodayYesterday();
        int devicesBefore = server.devices.size();

        service.uploadBaseInfo("key", "imei-1", "phone", "channel", "brand", "model", "15", "1.0", "1", "Android",
                guestId, "user");

        // The local days are gone once getRecentEntities returns null, which marks the upload as
        // finished.
        await(() -> StepDao.getInstance(app).getRecentEntities() == null);
        assertEquals(devicesBefore + 1, server.devices.size());
        JSONObject day = stepsOnServer(guestId).getJSONObject(0);
        assertEquals(500, day.getInt("step_num"));
        // makeTodayYesterday sets finish_time to yesterday's start plus 12 h, i.e. today's start
        // minus 12 h, and the server reports that back as sync_time in seconds.
        assertEquals((DateUtil.getTodayStartMillis() - DAY / 2) / 1000, day.getLong("sync_time"));
    }

    @Test
    public void eventLogsAreWrittenOnceADay() throws Exception {
        start(counter);
        service.resetDailyUpload("user-17", "1.0");
        await(() -> events("user-17").size() >= 2);
        assertEquals("136", events("user-17").get(0).getString("ev_type"));
        // today_start_mills now holds today's start, marking the day's logs as written.
        assertEquals(DateUtil.getTodayStartMillis(), app.getSharedPreferences("pedometer_sdk", 0).getLong("today_start_mills", 0));
        // A second call on the same day writes nothing, even for another user, because the day is
        // already marked.
        service.resetDailyUpload("user-18", "1.0");
        Thread.sleep(500);
        assertTrue(events("user-18").isEmpty());
    }

    private List<JSONObject> events(String userId) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : server.events) {
            // optString yields an empty string for a missing user_id, so such events never match a
            // real id.
            if (userId.equals(event.optString("user_id"))) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void aPhoneKeepsItsGuestId() throws Exception {
        start(counter);
        String guestId = guestId();
        assertEquals(guestId, guestId());
        // A new Android ID counts as a new phone and gets a new guest id.
        setPhoneUuid("another phone");
        assertNotEquals(guestId, guestId());
    }

    @Test
    public void uploadedStepsAreQueriedBackByDate() throws Exception {
        start(counter);
        String guestId = guestId();
        service.setTodaySteps(321);
        service.updateCurrentSteps();
        service.uploadStepData("key", guestId);
        await(() -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so a failed query is rethrown
                // as an AssertionError.
                return stepsOnServer(guestId).length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(321, stepsOnServer(guestId).getJSONObject(0).getInt("step_num"));
        long now = System.currentTimeMillis() / 1000;
        // A window from two hours ago to one hour ago misses the steps just uploaded, so the
        // server answers with an empty array.
        assertEquals("[]", call(callback -> service.getStepDataBydate("key", guestId, now - 7200, now - 3600, callback)));
    }

    @Test
    public void aRefusedRequestReachesOnFailure() throws Exception {
        start(counter);
        assertEquals("failure 10002: unknown guest_id",
                call(callback -> service.getStepDataBydate("key", "no-such-guest", 0, 1, callback)));
    }

    @Test
    public void aNewerArithmeticFileIsDownloaded() throws Exception {
        start(counter);
        // Version 3 is published. Asking with version 2 downloads it, and asking with version 3
        // finds nothing newer.
        server.publishArithmetic(3, new byte[2048]);
        File file = new File(app.getFilesDir(), "arithmetic.so");
        service.checkPluginUpdate("key", 1, 2, file.getPath());
        // Waits for the full 2048 bytes, not just for the file to exist, since the file can be
        // present before it is complete.
        await(() -> file.length() == 2048);
        assertTrue(file.delete());
        service.checkPluginUpdate("key", 1, 3, file.getPath());
        Thread.sleep(500);
        assertFalse("the newest needs no download", file.exists());
    }
}
