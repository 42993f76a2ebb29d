/*
 * Receives step counts that StepSensor delivers on the main thread.
 */
package cn.zendarel.shanpao.pedometersdk.listener;

/**
 * 传感器步数监听对象
 */
public interface StepListener {

    void onStepChanged(int step);
}
