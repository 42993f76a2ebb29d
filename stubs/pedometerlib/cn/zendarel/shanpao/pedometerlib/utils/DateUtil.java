// Stand-in for the host library's date helper: only the member the SDK calls.
package cn.zendarel.shanpao.pedometerlib.utils;

import java.util.Calendar;

public class DateUtil {

    /**
     * Local midnight of today, in milliseconds.
     */
    public static long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
