// Stand-in for the host library's day record of steps: the members that StepDao and StepService call.
package cn.zendarel.shanpao.pedometerlib.entity;

import cn.zendarel.shanpao.pedometerlib.utils.DateUtil;

public class UserStepInfoEntity {

    private int id;
    private String userIdentity;
    private long startTime;
    private long finishTime;
    private int stepNum;
    private int mStepCountNum;
    private long effectiveStepTime;
    private long stepServicePreActiveTime;
    private long stepPeriodStartTime;
    private long stepNumChangeTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(String userIdentity) {
        this.userIdentity = userIdentity;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public int getStepNum() {
        return stepNum;
    }

    public void setStepNum(int stepNum) {
        this.stepNum = stepNum;
    }

    public void increaseStepNum(int steps) {
        this.stepNum += steps;
    }

    public int getmStepCountNum() {
        return mStepCountNum;
    }

    public void setmStepCountNum(int mStepCountNum) {
        this.mStepCountNum = mStepCountNum;
    }

    public long getEffectiveStepTime() {
        return effectiveStepTime;
    }

    public void setEffectiveStepTime(long effectiveStepTime) {
        this.effectiveStepTime = effectiveStepTime;
    }

    public void increaseEffectiveStepTime(long millis) {
        this.effectiveStepTime += millis;
    }

    public long getStepServicePreActiveTime() {
        return stepServicePreActiveTime;
    }

    public void setStepServicePreActiveTime(long stepServicePreActiveTime) {
        this.stepServicePreActiveTime = stepServicePreActiveTime;
    }

    public long getStepPeriodStartTime() {
        return stepPeriodStartTime;
    }

    public void setStepPeriodStartTime(long stepPeriodStartTime) {
        this.stepPeriodStartTime = stepPeriodStartTime;
    }

    public long getStepNumChangeTime() {
        return stepNumChangeTime;
    }

    public void setStepNumChangeTime(long stepNumChangeTime) {
        this.stepNumChangeTime = stepNumChangeTime;
    }

    /**
     * The record becomes today's new day, not saved yet: no row id, no steps, no counter baseline.
     */
    public void resetToNewDay() {
        id = 0;
        startTime = DateUtil.getTodayStartMillis();
        finishTime = 0;
        stepNum = 0;
        mStepCountNum = 0;
        effectiveStepTime = 0;
        stepNumChangeTime = 0;
    }
}
