// Stand-in for the host library's StepManager: only the member the SDK calls. The host sets no user here.
package cn.zendarel.shanpao.pedometerlib;

public class StepManager {

    public static String getUserIdentity() {
        return "";
    }
}
