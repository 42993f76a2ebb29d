// Stand-in for the host library's phone helper: what the phone tells, read from its telephony, settings and Build.
// A value the phone refuses (no permission) or lacks is empty.
package cn.zendarel.shanpao.pedometerlib.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.concurrent.Callable;

public class PhoneUtil {

    public static String getPhoneNumber(Context context) {
        return read(() -> telephony(context).getLine1Number());
    }

    public static String getDeviceId(Context context) {
        return read(() -> telephony(context).getImei());
    }

    public static String getDeviceIMSI(Context context) {
        return read(() -> telephony(context).getSubscriberId());
    }

    public static String getPhoneUUID(Context context) {
        return read(() -> Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getPlatformSystem() {
        return "Android";
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String read(Callable<String> value) {
        try {
            String result = value.call();
            return result == null ? "" : result;
        } catch (Exception e) {
            return "";
        }
    }
}
