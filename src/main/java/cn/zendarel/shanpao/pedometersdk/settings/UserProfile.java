/*
 * Holds a weight, 60 unless changed through setWeight.
 */
package cn.zendarel.shanpao.pedometersdk.settings;

/**
 * 用户简介
 */
public class UserProfile {
    private float weight = 60f;

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
