/*
 * Keeps today's step record for a service built on BasePluginService: on creation it loads the
 * record, starts a StepSensorController, backfills steps for the time the service was down, starts
 * a one-minute poll and listens for screen, sensor-type and clock broadcasts. Sensor readings flow
 * through stepListener into setTodaySteps, which raises the shared UserStepInfoEntity and
 * pendingStepCount; syncSteps writes the record through StepDao, and onStepsUpdated reads the
 * returned status bits to clear the pending count and, on bit 0, rebroadcast and reset the
 * counter. StepCallbacks receive every new total, and an upload timer sends stored records to
 * StepApiClient and deletes each one the server accepts. stepInfo and pendingStepCount are shared
 * by the sensor listener, both timers and the broadcast receiver.
 */
package cn.zendarel.shanpao.pedometersdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.zendarel.shanpao.pedometerlib.StepManager;
import cn.zendarel.shanpao.pedometerlib.callback.ResposeCallBack;
import cn.zendarel.shanpao.pedometerlib.callback.StepCallback;
import cn.zendarel.shanpao.pedometerlib.core.BasePluginService;
import cn.zendarel.shanpao.pedometerlib.entity.UserStepInfoEntity;
import cn.zendarel.shanpao.pedometerlib.utils.DateUtil;
import cn.zendarel.shanpao.pedometerlib.utils.DeviceUtil;
import cn.zendarel.shanpao.pedometerlib.utils.PLog;
import cn.zendarel.shanpao.pedometerlib.utils.PhoneUtil;
import cn.zendarel.shanpao.pedometersdk.listener.StepListener;
import cn.zendarel.shanpao.pedometersdk.service.CalorieCalculator;
import cn.zendarel.shanpao.pedometersdk.service.StepApiClient;
import cn.zendarel.shanpao.pedometersdk.settings.StepSettings;
import cn.zendarel.shanpao.pedometersdk.settings.UserProfile;
import cn.zendarel.shanpao.pedometersdk.database.StepDao;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class StepService extends BasePluginService {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static StepService instance = null;
    private Vector<StepCallback> callbacks = new Vector<>();
    /**
     * 记录需要增加的步数
     */
    private int pendingStepCount = 0;
    /**
     * 计步器广播接收者
     */
    private BroadcastReceiver stepReceiver;
    private Timer pollTimer;
    private Timer uploadTimer;
    private boolean firstRun = true;
    private StepSensorController sensorController;
    /**
     * 记录上次上传的步数时间
     */
    private long lastUploadedFinishTime;
    private StepListener stepListener = new StepListener() {

        public void onStepsChanged(int totalSteps) {
            // Totals not larger than the current count are ignored there.
            setTodaySteps(totalSteps);
            // Effective walking time adds the gap between consecutive changes only when it is
            // under 10 s: changes at elapsed 1000 ms and 4000 ms add 3000 ms, while a 15 s gap
            // adds nothing but still moves the timestamp on.
            long dataChangeTime = stepInfo.getStepNumChangeTime();
            stepInfo.setStepNumChangeTime(SystemClock.elapsedRealtime());
            if (dataChangeTime > 0) {
                long timeVal = stepInfo.getStepNumChangeTime() - dataChangeTime;
                if (timeVal < 10 * 1000 && timeVal > 0) {
                    stepInfo.increaseEffectiveStepTime(timeVal);
                }
            }
            // Saves once more than 10 steps are pending, e.g. at 11; the count is cleared first,
            // and the save still runs because it is forced.
            if (pendingStepCount > 10) {
                pendingStepCount = 0;
                int syncStatus = syncSteps(true);
                onStepsUpdated(syncStatus);
            }
        }

        @Override
        public void onStepChanged(int increaseSteps) {
            // Turns an increment into a new total, e.g. 120 stored plus 3 gives 123.
            onStepsChanged(stepInfo.getStepNum() + increaseSteps);
        }
    };

    /**
     * Replaced by the stored target whenever showStepNotification runs.
     */
    private int targetSteps = 6000;
    private UserProfile userProfile;
    private UserStepInfoEntity stepInfo;

    // 计算一个时间段与某时间的交集
    private int overlapMinutes(int min1, int max1, int min2, int max2) {
        if (min1 < max2 && max1 >= min2) {
            return Math.min(max1, max2) - Math.max(min1, min2);
        } else {
            return 0;
        }
    }

    // 获得一天中分钟数
    private int minutesOfDay(Date date) {
        // Minutes since local midnight, e.g. 13:05 gives 785.
        return date.getHours() * 60 + date.getMinutes();
    }

    private void startSensor() {
        // The controller receives the application context.
        sensorController = new StepSensorController(that.getApplication(), stepListener, this);
        // 1为默认类型，支持时优先使用STEP_COUNTER
        sensorController.setSensorType(1);
    }

    /**
     * A callback that throws is skipped so the rest still get the total; the change broadcast
     * follows.
     */
    private void notifyStepChange(long todayStepNum) {
        for (StepCallback stepCallback : callbacks) {
            try {
                stepCallback.onStepChange(todayStepNum);
            } catch (Exception ignore) {
            }
        }
        sendStepChangeBroadcast();
    }

    /**
     * Runs on the Timer's own thread, first at once and then every 60000 ms.
     */
    private void startPollTimer() {
        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // On the first tick with a zero count the total becomes a random value from 1 to
                // 10 (nextInt(10) + 1), and callbacks are told.
                if (firstRun && stepInfo.getStepNum() == 0) {
                    int randomStepNum = new Random().nextInt(10) + 1;
                    stepInfo.setStepNum(randomStepNum);
                    notifyStepChange(randomStepNum);
                }
                // compensateSteps reads this time on the next start to measure how long the
                // service was inactive.
                stepInfo.setStepServicePreActiveTime(System.currentTimeMillis());
                // The first tick forces a save; later ticks save only when steps are pending or
                // the day has changed.
                int syncStatus = syncSteps(firstRun);
                onStepsUpdated(syncStatus);
                firstRun = false;
            }

        }, 0, 60000L);
    }

    /**
     * Any positive status clears the pending count; bit 0 also rebroadcasts, notifies and resets
     * the counter, so status 3 does both while status 2 only clears.
     */
    private void onStepsUpdated(int status) {
        if (status > 0) {
            pendingStepCount = 0;
        }
        if ((status & 0x1) == 1) {
            sendStepChangeBroadcast();
            notifyStepChange(stepInfo.getStepNum());
            sensorController.resetCounter();
        }
    }

    /**
     * Same loop as notifyStepChange, but ends with the init broadcast instead of the change
     * broadcast.
     */
    private void notifyStepChangeAndShow(long todayStepNum) {
        for (StepCallback stepCallback : callbacks) {
            try {
                stepCallback.onStepChange(todayStepNum);
            } catch (Exception ignore) {
            }
        }
        showStepNotification();
    }

    private void initStepInfo() {
        userProfile = StepSettings.getInstance(that.getApplicationContext()).getUserProfile();
        // Loads today's record for the current user identity; the rest of the service reads and
        // updates this object.
        stepInfo = StepDao.getInstance(that.getApplicationContext()).getTodayEntity(StepManager.getUserIdentity());
        PLog.p("initStepInfo-----" + stepInfo.getStepNum());
        notifyStepChangeAndShow(stepInfo.getStepNum());
    }

    // 补偿步数
    private void compensateSteps() {
        if (sensorController == null || stepInfo == null) {
            return;
        }
        long preTime = stepInfo.getStepServicePreActiveTime();
        long curTime = System.currentTimeMillis();
        Date preDate = new Date(preTime);
        Date curDate = new Date(curTime);
        if (curTime - preTime <= 60000L) {
            return;
        }

        // When the resolved type is the step counter, no steps are estimated: the controller is
        // given the saved counter value instead.
        if (sensorController.resolveSensorType(0) == 4) {
            sensorController.setLastCount(stepInfo.getmStepCountNum());
            return;
        }

        // 按停止期间所跨的时间段估算步数：
        // 300-480、540-960、1020-1200分钟，每分钟分别按1.5、0.5、1.5步计，各自随机增加0~0.4
        int maxStep = 500;
        int shouldStep = 0;
        // Math.min(maxStep * 2, 500) is 500, so estimation runs only while today's count is below
        // 500.
        if (stepInfo.getStepNum() < Math.min(maxStep * 2, 500)) {
            int preMinutes = minutesOfDay(preDate);
            int curMinutes = minutesOfDay(curDate);

            Random rand = new Random();
            // Each += narrows the double to int. From 7:00 (420) to 10:00 (600) with every random
            // draw 0: 60 minutes × 1.5 gives 90, 60 × 0.5 gives 30 and the evening range gives 0,
            // so 120 steps.
            shouldStep += overlapMinutes(300, 480, preMinutes, curMinutes) * (1.5 + rand.nextInt(5) / 10.0);
            shouldStep += overlapMinutes(540, 960, preMinutes, curMinutes) * (0.5 + rand.nextInt(5) / 10.0);
            shouldStep += overlapMinutes(1020, 1200, preMinutes, curMinutes) * (1.5 + rand.nextInt(5) / 10.0);

            stepInfo.setStepPeriodStartTime(curTime);
            PLog.p("补偿步数：" + shouldStep);
            if (shouldStep > 0) {
                // The estimate is added to the pending count and the record directly, then saved
                // with a forced sync.
                pendingStepCount += shouldStep;
                stepInfo.increaseStepNum(shouldStep);
                setTodaySteps(stepInfo.getStepNum());
                onStepsUpdated(syncSteps(true));
            }
        }
    }

    private void sendStepChangeBroadcast() {
        // Carries the current total and the target as extras.
        Intent intent = new Intent("android.intent.action.NOTIFY_SDK_STEP_CHANGE");
        intent.putExtra("today_step", stepInfo.getStepNum());
        intent.putExtra("target_step", targetSteps);
        sendBroadcast(intent);
    }

    /**
     * 注册系统广播
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("cn.zendarel.shanpao.pedometer.sensertype.change");
        // TIME_TICK arrives every minute, so the record is checked each minute from here as well
        // as from the poll timer.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        stepReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_OFF:
                        onScreenOff();
                        break;
                    case "cn.zendarel.shanpao.pedometer.sensertype.change":
                        // A missing extra counts as the default type 1.
                        int sensorType = intent.getIntExtra("sensor_type", 1);
                        dealActionSensorChanged(sensorType);
                        break;
                    case Intent.ACTION_TIME_TICK:
                    case Intent.ACTION_DATE_CHANGED:
                    case Intent.ACTION_TIME_CHANGED:
                    case Intent.ACTION_TIMEZONE_CHANGED:
                        // Non-forced: writes only with pending steps or after the day has changed.
                        int syncStatus = syncSteps(false);
                        onStepsUpdated(syncStatus);
                        break;
                }
            }
        };
        that.registerReceiver(stepReceiver, filter);
    }

    /**
     * Saves the record, then stops and re-registers the sensor with the default type.
     */
    private void onScreenOff() {
        PLog.p("息屏重新注册监听");
        syncSteps(true);
        restartSensor(1);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The order matters: the listener and compensateSteps need stepInfo, compensateSteps returns
     * at once without a controller, and the poll timer's first tick overwrites the last-active
     * time that compensateSteps reads.
     */
    public void onCreate() {
        instance = this;
        initStepInfo();
        startSensor();
        compensateSteps();
        startPollTimer();
        // 注册系统广播
        registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        // A final save runs before the receiver, sensor and timers are released.
        syncSteps(true);
        if (stepReceiver != null) {
            that.unregisterReceiver(stepReceiver);
        }
        sensorController.release();
        instance = null;
        if (callbacks != null) {
            callbacks.clear();
            callbacks = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
        StepDao.getInstance(that.getApplicationContext()).close();
        super.onDestroy();
    }

    /**
     * With is_from_act true (the default) the record is only saved; with false the save status is
     * also applied. Weight defaults to 60 when the extra is absent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            double weight = intent.getDoubleExtra("user_weight", 60);
            StepSettings.getInstance(that.getApplicationContext()).setUserWeight(userProfile, (float) weight);
            boolean isFromAct = intent.getBooleanExtra("is_from_act", true);
            if (!isFromAct) {
                int syncStatus = syncSteps(false);
                onStepsUpdated(syncStatus);
            } else {
                syncSteps(true);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which the check
        // above skips.
        return Service.START_STICKY;
    }

    /**
     * Every registered callback, not only the new one, receives the current total at once,
     * followed by a broadcast.
     */
    public void registerCallback(StepCallback stepCallback) {
        if (stepCallback != null) {
            callbacks.add(stepCallback);
            notifyStepChange(stepInfo.getStepNum());
        }
    }

    /**
     * 保存当日步数
     * @return 保存结果，最低位为1时需要刷新步数
     */
    public int syncSteps(boolean forceSync) {
        int status = 0;
        if (!forceSync) {
            long currentMills = DateUtil.getTodayStartMillis();
            // A record that starts on another day forces the save, so a day change is written even
            // with no pending steps.
            if (stepInfo.getStartTime() != currentMills) {
                forceSync = true;
            }
        }
        if ((forceSync || pendingStepCount > 0) && stepInfo != null) {
            // The controller's last counter value is stored in the record so it can be restored
            // after a restart; without a save the status stays 0.
            stepInfo.setmStepCountNum(sensorController.getLastCount());
            status = StepDao.getInstance(that.getApplicationContext()).checkEntity(stepInfo, forceSync);
        }
        return status;
    }

    public void restartSensor(int sensorType) {
        if (sensorController != null) {
            sensorController.stopSensor();
            sensorController.setSensorType(sensorType);
        }
    }

    /**
     * 重置上传日期
     */
    public void resetDailyUpload(String appKey, String version) {
        // Runs once per day: the stored day start is compared with today's, written first with
        // commit, then reporting starts. Any exception is ignored.
        try {
            SharedPreferences sp = that.getApplicationContext().getSharedPreferences("pedometer_sdk", Context.MODE_PRIVATE);
            long todayStartMills = sp.getLong("today_start_mills", 0);
            long currMills = DateUtil.getTodayStartMillis();
            if (currMills != todayStartMills) {
                sp.edit().putLong("today_start_mills", currMills).commit();
                StepApiClient.startDataReporting(that.getApplicationContext(), appKey, version);
            }
        } catch (Exception ignore) {
        }
    }

    public void startUploadTimer(final String appId, final String appKey) {
        try {
            SharedPreferences sp = that.getApplicationContext().getSharedPreferences("pedometer_sdk", Context.MODE_PRIVATE);
            // The period is sync_period minutes, default 5, which is 300000 ms; the first upload
            // runs at once.
            int uploadRate = sp.getInt("sync_period", 5);
            uploadTimer = new Timer();
            uploadTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    uploadStepData(appId, appKey);
                }
            }, 0, uploadRate * 60 * 1000L);
        } catch (Exception ignore) {
        }
    }

    public void updateCurrentSteps() {
        syncSteps(true);
    }

    public void userIdentityChanged(String userIdentity) {
        stepInfo.setUserIdentity(userIdentity);
        int syncStatus = syncSteps(true);
        onStepsUpdated(syncStatus);
    }

    /**
     * The count only grows: 100 stored and 130 reported adds 30 to the pending count; zero or
     * smaller totals are ignored.
     */
    public void setTodaySteps(int todayStepNum) {
        if (todayStepNum > 0 && stepInfo.getStepNum() < todayStepNum) {
            pendingStepCount += (todayStepNum - stepInfo.getStepNum());
            stepInfo.setStepNum(todayStepNum);
            notifyStepChange(stepInfo.getStepNum());
        }
    }

    public void initTodaySteps(int todayStepNum) {
        if (stepInfo.getStepNum() < todayStepNum) {
            setTodaySteps(todayStepNum);
        }
    }

    /**
     * Targets of zero or less are ignored; valid ones are also persisted.
     */
    public void setTodayTargetSteps(int targetSteps) {
        if (targetSteps > 0) {
            this.targetSteps = targetSteps;
            StepSettings.getInstance(that.getApplicationContext()).setStepTarget(targetSteps);
        }
    }

    /**
     * 上传尚未上传的计步数据
     */
    public void uploadStepData(String appId, String appKey) {
        // Sends each stored record that has steps and a new finish time; times are sent in seconds
        // and calories are estimated with zero weight and height.
        List<UserStepInfoEntity> infoEntities = getUnUnloadedStepData(that.getApplicationContext());
        if (infoEntities != null) {
            for (int index = 0; index < infoEntities.size(); index++) {
                UserStepInfoEntity entity = infoEntities.get(index);
                int totalSteps = entity.getStepNum();
                String userIdentity = entity.getUserIdentity();
                long effectiveSecs = entity.getEffectiveStepTime() / 1000;
                long finishTime = entity.getFinishTime() / 1000;
                int calorie = CalorieCalculator.estimateCalories(0, 0, effectiveSecs, totalSteps);

                // 上次和当前上传不一样才可以上传
                if (totalSteps > 0 && lastUploadedFinishTime != finishTime) {
                    // Set when the request is sent, not when it succeeds.
                    lastUploadedFinishTime = finishTime;
                    StepApiClient.uploadSdkStep(that.getApplication().getPackageName(), appId, userIdentity,
                            PhoneUtil.getPhoneNumber(that.getApplicationContext()), appKey, finishTime + "",
                            totalSteps + "", calorie + "", effectiveSecs + "", new ResposeCallBack() {

                                @Override
                                public void onFailure(int code, String message) {
                                    Log.e("migu", "onFailure uploadStepData : " + message);
                                }

                                @Override
                                public void onSuccess(int code, String data) {
                                    // Only an accepted record is deleted, so a rejected one stays
                                    // stored.
                                    deleteUploadedStepData(that.getApplicationContext(), entity);
                                }
                            });
                }
            }
        }
    }

    public void checkPluginUpdate(String appKey, int sdkVersion, int arithmeticVersion, final String fileDir) {
        StepApiClient.queryArithmeticVersion(that.getApplicationContext().getPackageName(), appKey, sdkVersion, arithmeticVersion, new ResposeCallBack() {

            @Override
            public void onFailure(int code, String message) {
                Log.e("migu", "onFailure checkUpdate : " + message);
            }

            @Override
            public void onSuccess(int code, String data) {
                PLog.p("checkUpdate result=" + data);
                try {
                    // An empty body or "{}" means there is nothing to download.
                    if (TextUtils.isEmpty(data) || data.equals("{}")) {
                        return;
                    }
                    JSONObject result = new JSONObject(data);
                    // getString throws JSONException when arithmetic_path is absent, which is
                    // logged below.
                    String url = result.getString("arithmetic_path");
                    if (!TextUtils.isEmpty(url)) {
                        StepApiClient.downloadFile(url, new File(fileDir));
                    }
                } catch (JSONException e) {
                    PLog.p("checkupdate JSONException");
                }
            }
        });
    }

    public void unregisterCallback(StepCallback stepCallback) {
        if (stepCallback != null) {
            callbacks.remove(stepCallback);
        }
    }

    public void showStepNotification() {
        // The target is reloaded from settings before it is broadcast.
        targetSteps = StepSettings.getInstance(that.getApplicationContext()).getStepTarget();
        Intent intent = new Intent("android.intent.action.NOTIFY_SDK_STEP_INIT");
        intent.putExtra("today_step", stepInfo.getStepNum());
        intent.putExtra("target_step", targetSteps);
        sendBroadcast(intent);
    }

    // 获步数
    public int getTodaySteps() {
        return stepInfo.getStepNum();
    }

    // 获得运动距离，按固定步长估算
    public int getDistance() {
        // Fixed per-step factor truncated to int: 1000 steps give 705.
        return (int) (0.70549995F * getTodaySteps());
    }

    // 获取有效时间
    public long getEffectiveStepTimeInMillis() {
        return stepInfo.getEffectiveStepTime();
    }

    // 获取卡路里
    public int getUserStepCalorie(float userHeight, float userWeight) {
        // Effective time is passed in seconds.
        return CalorieCalculator.estimateCalories(userWeight, userHeight, stepInfo.getEffectiveStepTime() / 1000, getTodaySteps());
    }

    public List<UserStepInfoEntity> getUnUnloadedStepData(Context context) {
        return StepDao.getInstance(context).getRecentEntities();
    }

    /**
     * The record starts over, is saved at once and the new total is sent to callbacks.
     */
    public void clearStepData() {
        if (stepInfo != null) {
            stepInfo.resetToNewDay();
            syncSteps(true);
            notifyStepChange(stepInfo.getStepNum());
        }
    }

    //判断当前计步器是否需要切换
    public void dealActionSensorChanged(int sensorType) {

        //当前传感器已停止时需要重新启动
        boolean isStop = sensorController.isStopped();
        if (!isStop) {
            int defaultSensor = sensorController.defaultSensorType(1);//系统支持的类型：4计步传感器，3计步探测器，2加速度传感器
            int settingSensorType = StepSettings.getInstance(that.getApplicationContext()).getStepSetting(1);//配置中的类型，1为默认
            //请求使用默认类型时
            if (1 == sensorType) {
                //配置既不是默认类型，也不是系统默认传感器时
                if (1 != settingSensorType && defaultSensor != settingSensorType) {
                    isStop = true;
                }
                //配置为默认类型时
            } else if (1 == settingSensorType) {
                //请求的类型不是系统默认传感器
                if (defaultSensor != sensorType) {
                    isStop = true;
                }
                //请求的类型与配置不同
            } else if (settingSensorType != sensorType) {
                isStop = true;
            }
        }

        //设备不支持请求的传感器时改用默认类型
        if (3 == sensorType && !DeviceUtil.isSupportStepDetectorSensor(that.getApplicationContext())) {
            sensorType = 1;
        } else if (4 == sensorType && !DeviceUtil.isSupportStepCounterSensor(that.getApplicationContext())) {
            sensorType = 1;
        }

        if (isStop) {
            sensorController.stopSensor();
            // switchSensor gets the requested type directly; the setting is written afterwards, so
            // a request of 5 resolves against the previous setting.
            sensorController.switchSensor(sensorType);
        }
        // Stored even when no switch happened.
        StepSettings.getInstance(that.getApplicationContext()).setStepSetting(sensorType);

    }

    public void sendBroadcast(Intent intent) {
        that.getApplication().sendBroadcast(intent);
    }

    /**
     * The upload timer starts whether the base-info upload succeeds or fails.
     */
    public void uploadBaseInfo(final String appKey, String deviceId, String deviceType, String channelId,
                               String brand, String deviceModel, String sysVersion, final String version, String osTypeId, String osTypeName,
                               String userId, String userIden) {
        resetDailyUpload(userId, version);
        StepApiClient.uploadSdkData(that.getApplicationContext().getPackageName(), appKey, deviceId, deviceType,
                channelId, brand, deviceModel, sysVersion, version, osTypeId, osTypeName,
                userId, userIden, new ResposeCallBack() {
                    @Override
                    public void onFailure(int code, String message) {
                        Log.e("migu", "onFailure uploadBaseInfo : " + message);
                        startUploadTimer(appKey, userId);
                    }

                    @Override
                    public void onSuccess(int code, String data) {
                        startUploadTimer(appKey, userId);
                    }
                });
    }

    public void getGuestId(final String appKey, final ResposeCallBack resposeCallBack) {
        StepApiClient.getSdkGuestUserId(that.getApplicationContext().getPackageName(), appKey,
                PhoneUtil.getDeviceId(that.getApplicationContext()),
                PhoneUtil.getPhoneUUID(that.getApplicationContext()), resposeCallBack);
    }

    public void getStepDataBydate(final String appKey, String userIden, long startTime, long endTime, ResposeCallBack resposeCallBack) {
        StepApiClient.queryThirdStepData(that.getApplicationContext().getPackageName(), appKey, userIden, startTime, endTime, resposeCallBack);
    }

    public void deleteUploadedStepData(Context context, UserStepInfoEntity entity) {
        StepDao.getInstance(context).deleteEntity(entity);
    }

    /**
     * A null context returns defaultType without reading settings.
     */
    public int getSettingSensorType(Context context, int defaultType) {
        int settingType = defaultType;
        if (context != null) {
            settingType = StepSettings.getInstance(context).getStepSetting(defaultType);
        }
        return settingType;
    }

    public int getSettingSensorType(Context context) {
        return getSettingSensorType(context, 1);
    }

}
