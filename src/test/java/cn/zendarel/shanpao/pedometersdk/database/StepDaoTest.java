package cn.zendarel.shanpao.pedometersdk.database;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zendarel.shanpao.pedometerlib.entity.UserStepInfoEntity;

import static org.junit.Assert.assertEquals;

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
        assertEquals(0, dao.checkEntity(today, false));
        assertEquals(null, dao.getRecentEntities());
        assertEquals(0, dao.checkEntity(today, true));
        today.setStepNum(20);
        today.setStepPeriodStartTime(System.currentTimeMillis() - 301_000);
        assertEquals(2, dao.checkEntity(today, false));
        assertEquals(20, dao.getTodayEntity("").getStepNum());
        assertEquals(1, dao.getRecentEntities().size());
    }
}
