/*
 * Tests StepDao directly on the Robolectric application, closing it after each test. It checks
 * when checkEntity writes a day, that saving leaves no cursor open, and that reopening a database
 * stored at an older version keeps its rows.
 */
package cn.zendarel.shanpao.pedometersdk.database;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.util.ReflectionHelpers;

import cn.zendarel.shanpao.pedometerlib.entity.UserStepInfoEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class StepDaoTest {

    private final StepDao dao = StepDao.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        dao.close();
    }

    @Test
    public void aDayIsSavedWhenForcedOrWhenItsFiveMinutePeriodEnds() {
        UserStepInfoEntity today = dao.getTodayEntity("");
        today.setStepNum(10);
        // Not forced and inside its period: returns 0 and stores nothing.
        assertEquals(0, dao.checkEntity(today, false));
        assertEquals(null, dao.getRecentEntities());
        // Forced: the day is stored although the result is still 0.
        assertEquals(0, dao.checkEntity(today, true));
        today.setStepNum(20);
        // A period that started 301 s ago is past five minutes (300 s), so the next check writes
        // 20 and returns 2.
        today.setStepPeriodStartTime(System.currentTimeMillis() - 301_000);
        assertEquals(2, dao.checkEntity(today, false));
        assertEquals(20, dao.getTodayEntity("").getStepNum());
        assertEquals(1, dao.getRecentEntities().size());
    }

    @Test
    public void savingLeavesNoCursorOpen() {
        UserStepInfoEntity today = dao.getTodayEntity("");
        // Clears earlier close-guard reports so only these two saves are checked.
        ShadowCloseGuard.reset();
        dao.checkEntity(today, true);
        dao.checkEntity(today, true);
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(open.getMessage(), open.getMessage().contains("Cursor.close"));
        }
    }

    @Test
    public void anUpdateOfTheAppKeepsTheStoredDays() {
        UserStepInfoEntity today = dao.getTodayEntity("");
        today.setStepNum(10);
        dao.checkEntity(today, true);
        // Marking the file as version 1 makes the next open take the upgrade path, which must keep
        // the stored day.
        ReflectionHelpers.<SQLiteDatabase>getField(dao, "db").setVersion(1);
        dao.close();
        StepDao updated = StepDao.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(10, updated.getTodayEntity("").getStepNum());
        updated.close();
    }
}
