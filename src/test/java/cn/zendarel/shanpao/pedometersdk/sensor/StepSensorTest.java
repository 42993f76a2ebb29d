package cn.zendarel.shanpao.pedometersdk.sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StepSensorTest {

    private static final long SECOND = 1_000_000_000L;

    @Test
    public void implausibleReportsAreNotCounted() {
        StepSensor sensor = new StepSensor();
        assertFalse("no steps", sensor.shouldCount(0, SECOND));
        assertFalse("more than two a second since midnight", sensor.shouldCount(200_000, SECOND));
        assertTrue("the first report only starts the clock", sensor.shouldCount(50, 10 * SECOND));
        assertFalse("a report from before the last one", sensor.shouldCount(1, 9 * SECOND));
        assertTrue(sensor.shouldCount(5, 11 * SECOND));
        assertFalse("more than five a second", sensor.shouldCount(6, 12 * SECOND));
    }
}
