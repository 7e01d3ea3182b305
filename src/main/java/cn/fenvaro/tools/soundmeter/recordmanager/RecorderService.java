/*
 * Runs audio recording as an Android service. Start intents carry a command code that is turned
 * into AudioRecorder calls, and the recorder reports back through onStateChanged with a status
 * code. Each status updates the static state and statistics, two widgets, notification 43181 and a
 * UI broadcast. A stop status leads to stopRecording, which saves a History as JSON through
 * HistoryDatabase and only then clears the statistics and the amplitude log.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.settings.SettingsProvider;
import app.storage.DateUtils;
import app.storage.RateLimiter;
import app.storage.RecordFiles;
import app.storage.SoundMeterNotifications;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.app.MyApplication;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;
import cn.fenvaro.tools.soundmeter.views.SoundRecordWidgetOne;
import cn.fenvaro.tools.soundmeter.views.SoundRecordWidgetTwo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import database.HistoryDatabase;

public class RecorderService extends Service implements AudioRecorder.RecordStatusListener {
    /**
     * Set only in onStateChanged and onDestroy: 1 after a status 1 callback, 2 after status 2, and
     * 0 after status 3, 4 or 5 and on destroy.
     */
    public static int state;
    public AudioRecorder recorder;
    public SharedPreferences preferences;
    private NotificationManager notificationManager;
    private SoundRecordWidgetOne widgetOne;
    private SoundRecordWidgetTwo widgetTwo;
    /**
     * Whole seconds of the last callback time that refreshed the widgets and notification, so they
     * redraw at most once per second.
     */
    private long lastSecond;
    /**
     * Last calibrated dB and formatted time from a status 1 callback, reused when the paused
     * notification is built later.
     */
    private int currentVolume;
    private String timeText;
    // 录音文件路径
    private String mediaPath;
    //记录录音时的标记数据
    private String mark_information;
    /**
     * Running statistics for the current take, written in updateStatistics and zeroed by
     * resetRecordData; being static, they are shared across instances and readable from other
     * code.
     */
    public static float minValue, avgValue, maxValue, sumValue;
    public static float currentDb;
    public static int sampleCount;
    /**
     * True until the first reading, which seeds min and max so they are not compared against the
     * zeroed values.
     */
    private boolean firstSample = true;
    /**
     * Elapsed recording time in ms from the recorder; when the file is kept, stopRecording
     * overwrites it with the file's own duration.
     */
    public static long duration;

    @Override
    public IBinder onBind(Intent intent) {
        return new RecorderBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        widgetOne = SoundRecordWidgetOne.getInstance();
        widgetTwo = SoundRecordWidgetTwo.getInstance();
        // Holds isMedia, calibrateValue, mark_information and recording_occupied, which the
        // methods below read or clear.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the night-mode bits are compared. A switch to day or night rebuilds the
        // notification for state 2 or 0, while UNDEFINED and state 1 are not handled here.
        int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (uiMode == Configuration.UI_MODE_NIGHT_NO
                || uiMode == Configuration.UI_MODE_NIGHT_YES) {

            if (state == 2) {
                SoundMeterNotifications.showPausedNotification(
                        this,
                        timeText,
                        currentVolume,
                        R.mipmap.noti_icon,
                        43181,
                        notificationManager
                );
            } else if (state == 0) {
                SoundMeterNotifications.showRecordingNotification(
                        this,
                        R.mipmap.noti_icon,
                        43181,
                        notificationManager
                );
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // Intents without the sound_meter_service_one extra are ignored, and an unknown code
            // falls to default and does nothing.
            if (null != bundle && bundle.containsKey("sound_meter_service_one")) {
                int command = bundle.getInt("sound_meter_service_one", 0);
                switch (command) {
                    case 100:
                        // Skipped while already in state 1 or when RateLimiter reports a call
                        // inside 500 ms. Temporary files are deleted only when starting from state
                        // 0, so resuming from state 2 keeps them.
                        if (state != 1 && !RateLimiter.isWithinInterval(500L)) {
                            boolean deleteTemporary = state == 0;
                            startRecording(deleteTemporary);
                        }
                        break;
                    case 201:
                    case 101:
                        if(recorder != null){
                            recorder.stopRecording();
                        }
                        break;
                    case 102:
                        if (recorder != null && !RateLimiter.isWithinInterval(500L)) {
                            // Stops with the isMedia preference as the first argument; 202 takes
                            // that flag from the is_save_recorder extra (default false), and 203
                            // always passes false, true.
                            boolean isMedia = preferences.getBoolean("isMedia", false);
                            recorder.requestStop(isMedia, false);
                        }
                        break;
                    case 202:
                        if (recorder != null) {
                            boolean isSaveRecorder = bundle.getBoolean("is_save_recorder", false);
                            recorder.requestStop(isSaveRecorder, false);
                        }
                        break;
                    case 200:
                        // Unlike 100, this path creates the recorder if needed and starts it with
                        // no permission check, rate limit or foreground notification.
                        if (recorder == null) {
                            getRecorder();
                        }
                        recorder.startRecording();
                        break;
                    case 203: {
                        if (recorder != null) {
                            recorder.requestStop(false, true);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStateChanged(int status, long time, int currentVolume) {
        if (status == 1) {
            if (RecorderService.state != 1) {
                RecorderService.state = 1;
                widgetOne.updateState(this, 1);
                widgetTwo.updateState(this, state);
            }
            // The calibration offset is truncated to int before it is added, and the result is
            // floored at 0. For example, raw 45 with calibrateValue -7.6 gives 45 + (-7) = 38, and
            // raw 5 with -10 gives 0.
            currentVolume += (int) preferences.getFloat("calibrateValue", 0);
            if (currentVolume < 0) {
                currentVolume = 0;
            }
            final String timeText = DateUtils.formatDuration(time);
            this.timeText = timeText;
            final int db = currentVolume;
            this.currentVolume = currentVolume;
            RecorderService.duration = time;
            RecorderService.currentDb = db;
            // Must come after currentDb is set above, because updateStatistics reads it.
            updateStatistics();
            // Refreshes only when the second changes: times 2400 and 2999 both give 2, so only the
            // first redraws, and 3000 gives 3 and redraws again. The work runs on a new thread,
            // and any exception or OutOfMemoryError is only printed.
            if (this.lastSecond != time / 1000) {
                this.lastSecond = (time / 1000);
                new Thread() {
                    public void run() {
                        try {
                            widgetOne.updateValue(RecorderService.this, String.valueOf(db));
                            widgetTwo.updateValue(RecorderService.this, String.valueOf(db));
                            SoundMeterNotifications.showStarredNotification(
                                    RecorderService.this,
                                    timeText,
                                    db,
                                    R.mipmap.noti_icon,
                                    43181,
                                    notificationManager
                            );
                        } catch (Exception | OutOfMemoryError ex) {
                            ex.printStackTrace();
                        }
                    }
                }.start();
            }
        } else if (status == 2) {

            // Pause shows the last calibrated value rather than a fresh one and tells the UI with
            // code 2.
            RecorderService.state = 2;
            widgetOne.updateState(this, 2);
            widgetOne.updateValue(this, String.valueOf(this.currentVolume));
            widgetTwo.updateState(this, state);
            widgetTwo.updateValue(this, String.valueOf(this.currentVolume));
            SoundMeterNotifications.showPausedNotification(
                    this,
                    timeText,
                    this.currentVolume,
                    R.mipmap.noti_icon,
                    43181,
                    notificationManager
            );
            sendStateBroadcast(2);

        } else if (status == 4) {
            // Widgets and notification go back to state 0 before stopRecording saves the take.
            RecorderService.state = 0;
            widgetOne.updateState(this, 0);
            widgetOne.updateValue(this, "");
            widgetTwo.updateState(this, state);
            widgetTwo.updateValue(this, "");
            SoundMeterNotifications.showRecordingNotification(
                    this,
                    R.mipmap.noti_icon,
                    43181,
                    notificationManager
            );
            stopRecording();
        } else if (status == 3) {
            // Discards without saving: the UI gets code 203 and the statistics and amplitude log
            // are cleared, but widgets and notification are left as they were.
            RecorderService.state = 0;
            sendStateBroadcast(203);
            resetRecordData();
            getRecorder().clearAmplitudeLog();
        } else if (status == 5) {
            // Same discard as status 3, but with widgets and notification reset and no broadcast.
            RecorderService.state = 0;
            resetRecordData();
            getRecorder().clearAmplitudeLog();
            widgetOne.updateState(this, 0);
            widgetOne.updateValue(this, "");
            widgetTwo.updateState(this, state);
            widgetTwo.updateValue(this, "");
            SoundMeterNotifications.showRecordingNotification(
                    this,
                    R.mipmap.noti_icon,
                    43181,
                    notificationManager
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this service as listener before release and drops the reference, so a later
        // getRecorder builds a new recorder.
        if (recorder != null) {
            recorder.setListener(null);
            recorder.release();
            recorder = null;
        }
        resetRecordData();
        // Widgets and UI are told only if the service was not already in state 0.
        if (RecorderService.state != 0) {
            RecorderService.state = 0;
            widgetOne.updateState(this, 0);
            widgetOne.updateValue(this, "");
            widgetTwo.updateState(this, state);
            widgetTwo.updateValue(this, "");
            sendStateBroadcast(0);
        }

    }

    /**
     * Also empties the stored mark_information and clears recording_occupied, so the next take
     * starts with no marks; it is called on stop, discard and destroy.
     */
    private void resetRecordData() {
        currentDb = 0.0f;
        maxValue = 0.0f;
        minValue = 0.0f;
        avgValue = 0.0f;
        sumValue = 0.0f;
        sampleCount = 0;
        firstSample = true;
        if (!TextUtils.isEmpty(mark_information)) {
            mark_information = null;
        }
        preferences.edit().putString("mark_information", "").apply();
        if (preferences.getBoolean("recording_occupied", false)) {
            preferences.edit().putBoolean("recording_occupied", false).apply();
        }
    }

    /**
     * Picks a text in 10 dB bands with inclusive lower bounds: anything below 30 gives level_20,
     * 45.3 falls under 50 and gives level_40, and 120 or more gives level_120.
     */
    private String getLevelText(float level) {
        String levelText;
        if (level < 20.0F) {
            levelText = getString(R.string.level_20);
        } else if (level < 30.0F) {
            levelText = getString(R.string.level_20);
        } else if (level < 40.0F) {
            levelText = getString(R.string.level_30);
        } else if (level < 50.0F) {
            levelText = getString(R.string.level_40);
        } else if (level < 60.0F) {
            levelText = getString(R.string.level_50);
        } else if (level < 70.0F) {
            levelText = getString(R.string.level_60);
        } else if (level < 80.0F) {
            levelText = getString(R.string.level_70);
        } else if (level < 90.0F) {
            levelText = getString(R.string.level_80);
        } else if (level < 100.0F) {
            levelText = getString(R.string.level_90);
        } else if (level < 110.0F) {
            levelText = getString(R.string.level_100);
        } else if (level < 120.0F) {
            levelText = getString(R.string.level_110);
        } else {
            levelText = getString(R.string.level_120);
        }
        return levelText;
    }

    private void updateStatistics() {
        // Min, max, sumValue and sampleCount take in every reading, the seed included.
        if (firstSample) {
            minValue = currentDb;
            avgValue = currentDb;
            maxValue = currentDb;
            sumValue += currentDb;
            sampleCount++;
            firstSample = false;
        } else {
            if (currentDb < minValue) {
                minValue = currentDb;
            }
            if (currentDb > maxValue) {
                maxValue = currentDb;
            }
            sumValue += currentDb;
            sampleCount++;
            // Example: readings 40, 50 and 45 give min 40, max 50, sum 135, count 3 and average
            // 45.
            avgValue = sumValue / sampleCount;
        }
    }

    private void stopRecording() {
        // The isMedia preference decides whether the take is kept as an audio file with its path
        // and amplitude data.
        boolean isMedia = preferences.getBoolean("isMedia", false);
        if (isMedia) {
            // The file branch runs on a new thread. Code 57 is sent before duration is replaced,
            // while it still holds recorder time; 18000000 ms is 5 hours. saveHistory must run
            // before clearAmplitudeLog, because it reads the amplitude data.
            mediaPath = AudioRecorder.getOutputPath();
            // add record information
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (duration >= 18000000L) {
                            // The maximum recording duration has been reached
                            sendStateBroadcast(57);
                        }
                        duration = RecordFiles.getDurationMs(mediaPath);
                        saveHistory(true);
                        resetRecordData();
                        getRecorder().clearAmplitudeLog();
                        sendStateBroadcast(4);
                    } catch (Exception | OutOfMemoryError ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        } else {
            // Without a file, the work stays on the calling thread and duration keeps the
            // recorder's elapsed time.
            mediaPath = null;
            saveHistory(false);
            resetRecordData();
            getRecorder().clearAmplitudeLog();
            sendStateBroadcast(4);
        }
    }

    /**
     * Does nothing when notificationManager is null. Otherwise it stops the service first if
     * asked, then removes notification 43181, printing any exception.
     */
    public void cancelNotification(boolean stopService) {
        try {
            if (notificationManager != null) {
                if (stopService) {
                    stopSelf();
                }
                notificationManager.cancel(43181);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveHistory(boolean isMedia) {
        mark_information = preferences.getString("mark_information", "");
        History mHistory = new History();
        mHistory.setTitle(AudioRecorder.getRecordName());
        mHistory.setStartTime(AudioRecorder.getStartTime());
        mHistory.setDuration(duration);
        // The level text comes from the average dB; for example, an average of 63.2 gives
        // level_60.
        mHistory.setStatu(getLevelText(avgValue));
        mHistory.setMinValue(minValue);
        mHistory.setAvgValue(avgValue);
        mHistory.setMaxValue(maxValue);
        // Path and amplitude data are set only for a kept file; otherwise they stay null, and Gson
        // by default leaves null fields out of the JSON.
        if (isMedia) {
            mHistory.setStorageVolume(getRecorder().getAmplitudeData());
            mHistory.setPath(mediaPath);
        }
        mHistory.setMark(mark_information);
        Gson gson = new Gson();
        String historyJson = gson.toJson(mHistory);
        HistoryModel historyModel = new HistoryModel();
        historyModel.setHistoryJson(historyJson);
        HistoryDatabase.getInstance(getApplicationContext()).insertHistory(historyModel);
    }

    /**
     * Lazily creates the recorder, with this service as both context and status listener.
     */
    public AudioRecorder getRecorder() {
        if (recorder == null) {
            recorder = new AudioRecorder(this, this);
        }
        return recorder;
    }

    /**
     * The code goes in is_change_ui and SettingsProvider.isRestricted() goes in is_pro_version;
     * the codes sent here are 0, 2, 4, 57 and 203. The parameter shadows the static state.
     */
    private void sendStateBroadcast(final int state) {
        try {
            Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
            intent.putExtra("is_change_ui", state);
            intent.putExtra("is_pro_version", SettingsProvider.isRestricted());
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Recording starts only after every step passes: RECORD_AUDIO granted, notification built and
     * startForeground done. A failure at any step returns early, and the permission case also
     * shows a toast.
     */
    private void startRecording(boolean deleteTemporary) {
        final List<String> missingPermissions = new ArrayList<>();
        for (String permission : (new String[]{Manifest.permission.RECORD_AUDIO})) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            if (MyApplication.getInstance() != null && MyApplication.getInstance().getApplicationContext() != null) {
                String toastText = String.format(getString(R.string.microphone_permission), getString(R.string.app_name));
                Toast.makeText(MyApplication.getInstance().getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (deleteTemporary && MyApplication.getInstance() != null) {
            RecordFiles.deleteTemporaryFiles(MyApplication.getInstance(), preferences);
        }
        if (recorder == null) {
            getRecorder();
        }

        Notification.Builder builder;
        // On Android 8 and later the builder needs channel_1, which is created here with low
        // importance; creating an existing channel again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                builder = new Notification.Builder(RecorderService.this, "channel_1");
                if (notificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            builder = new Notification.Builder(RecorderService.this);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(43181, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(43181, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        recorder.startRecording();
    }

    public class RecorderBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

}
