// Stand-in for the host library's log helper.
package cn.zendarel.shanpao.pedometerlib.utils;

import android.util.Log;

public class PLog {

    public static void p(String message) {
        Log.d("pedometer", message);
    }
}
