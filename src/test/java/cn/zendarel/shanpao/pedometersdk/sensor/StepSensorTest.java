/*
 * Robolectric tests of StepSensor: one checks which step reports shouldCount accepts, the other
 * that a listener added after clear gets the value passed to notifyStep once the main looper has
 * run.
 */
package cn.zendarel.shanpao.pedometersdk.sensor;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies Android classes, among them the main Looper that the second test
 * drives.
 */
@RunWith(RobolectricTestRunner.class)
public class StepSensorTest {

    /**
     * Nanoseconds in one second, the unit of the second argument of shouldCount, so 10 * SECOND is
     * ten seconds.
     */
    private static final long SECOND = 1_000_000_000L;

    /**
     * All calls share one sensor, so their order matters: the report at 9 s is refused only
     * because the report at 10 s was accepted before it.
     */
    @Test
    public void implausibleReportsAreNotCounted() {
        StepSensor sensor = new StepSensor();
        assertFalse("no steps", sensor.shouldCount(0, SECOND));
        assertFalse("more than two a second since midnight", sensor.shouldCount(200_000, SECOND));
        assertTrue("the first report only starts the clock", sensor.shouldCount(50, 10 * SECOND));
        assertFalse("a report from before the last one", sensor.shouldCount(1, 9 * SECOND));
        // Five steps one second after the 10 s report is five a second, which is accepted; the
        // next line sends six in the following second and is refused.
        assertTrue(sensor.shouldCount(5, 11 * SECOND));
        assertFalse("more than five a second", sensor.shouldCount(6, 12 * SECOND));
    }

    @Test
    public void aListenerAddedAfterClearIsTold() {
        StepSensor sensor = new StepSensor();
        sensor.clear();
        List<Integer> told = new ArrayList<>();
        sensor.addListener(told::add);
        sensor.notifyStep(3);
        // Idling runs the tasks queued on the main looper, so a delivery posted there has happened
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(3), told);
    }
}
