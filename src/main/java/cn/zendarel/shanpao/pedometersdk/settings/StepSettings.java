/*
 * Reads and writes step settings, a step target and the user's weight in one named preference
 * store. The instance is created lazily and shared, and the context from the first getInstance
 * call is kept.
 */
package cn.zendarel.shanpao.pedometersdk.settings;

import android.content.Context;

import cn.zendarel.shanpao.pedometersdk.service.PreferenceStore;

/**
 * 计步设置的数据存取类
 */
public class StepSettings {

    private static StepSettings instance = null;

    private String prefsName = "step_service_info";
    private final String settingKey = "setting_step_set";
    private PreferenceStore prefs = null;

    public StepSettings(Context context) {
        prefs = PreferenceStore.getInstance(context, prefsName);
    }

    public static StepSettings getInstance(Context context) {
        if (instance == null) {
            instance = new StepSettings(context);
        }
        return instance;
    }

    public int getStepSetting(int defValue) {
        return prefs.getInt(settingKey, defValue);
    }

    /**
     * Builds a new profile on each call, with the stored weight or 60 when none is stored.
     */
    public UserProfile getUserProfile() {
        UserProfile profile = new UserProfile();
        profile.setWeight(prefs.getFloat("user_weight", 60f));
        return profile;
    }

    /**
     * Changes the given profile and persists the weight for later getUserProfile calls.
     */
    public void setUserWeight(UserProfile profile, float weight) {
        profile.setWeight(weight);
        prefs.saveFloat("user_weight", weight);
    }

    public int getStepTarget() {
        // 0 when no target was saved.
        return prefs.getInt("step_target", 0);
    }

    public void setStepSetting(int value) {
        prefs.saveInt(settingKey, value);
    }

    public void setStepTarget(int target) {
        prefs.saveInt("step_target", target);
    }
}
