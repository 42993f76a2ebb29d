/*
 * Checks estimateCalories: zero weight and height give the same result as 60 kg and 170 cm, that
 * result is non-zero, and zero time gives zero.
 */
package cn.zendarel.shanpao.pedometersdk.service;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class CalorieCalculatorTest {

    @Test
    public void anUnknownBodyIs60KgAnd170CmAndNoTimeBurnsNothing() {
        assertEquals(CalorieCalculator.estimateCalories(60, 170, 600, 1000), CalorieCalculator.estimateCalories(0, 0, 600, 1000));
        assertNotEquals(0, CalorieCalculator.estimateCalories(0, 0, 600, 1000));
        assertEquals(0, CalorieCalculator.estimateCalories(60, 170, 0, 1000));
    }
}
