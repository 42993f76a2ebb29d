// Stand-in for the host library's step callback, which the host's callers hand in.
package cn.zendarel.shanpao.pedometerlib.callback;

public interface StepCallback {

    void onStepChange(long todayStepNum);
}
