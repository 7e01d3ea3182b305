/*
 * Runs the main sound-meter screen. It controls a RecorderService by sending start intents that
 * carry a command code under "sound_meter_service_one". It gets per-sample readings through the
 * RecordListener callbacks and state changes through a non-exported broadcast, and draws them as a
 * dial, a spectrum graph and rows of digit images. The calibration offset, theme, marks and save
 * choice live in default SharedPreferences and are read back at creation or resume.
 * RecorderService.state and the service's static min/max/avg fields are read directly, both to
 * choose what each button does and to restore the screen when the activity is recreated during a
 * session.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository;
import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.dialog.MarkDialog;
import cn.fenvaro.tools.soundmeter.models.MarkModel;
import cn.fenvaro.tools.soundmeter.recordmanager.AudioRecorder;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import cn.fenvaro.tools.soundmeter.views.CoordinateAxisView;
import cn.fenvaro.tools.soundmeter.views.MySpectrumView;
import cn.fenvaro.tools.soundmeter.views.SoundDiscView;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import app.history.MarkAdapter;
import ads.AdFreeChecker;
import ads.AdsCallback;
import consent.ConsentCallback;
import database.HistoryDatabase;
import promotion.PromotionCallback;
import promotion.PromotionHelper;
import app.settings.SettingsProvider;
import startup.StartupHelper;
import statusbar.StatusBarHelper;
import app.storage.DateUtils;
import app.storage.DeviceUtils;
import storage.PermissionIntents;
import app.storage.PermissionLists;
import app.storage.RateLimiter;
import app.storage.RecordFiles;
import app.storage.RecordingOccupiedHelper;
import warning.WarningHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.fenvaro.android.xmlparser.utils.AdsUtils;
import net.fenvaro.android.xmlparser.utils.ScreenUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

/**
 * Plays three callback roles. PromotionCallback receives the promotion list. View.OnClickListener
 * is the click target for every button registered in initEverything. RecordListener receives
 * onSample and onFailure once onServiceConnected attaches this activity to the service's recorder.
 */
public class MainActivity extends AppCompatActivity
        implements PromotionCallback, View.OnClickListener, AudioRecorder.RecordListener {

    /**
     * This class never gives this field a device vibrator. It only cancels and clears it, in
     * onDestroy and on broadcast value 2, so each use is preceded by a null check.
     */
    public Vibrator vibrator;
    /**
     * Set from the binder in onServiceConnected. onResume checks its recorder field to decide
     * whether to rebind, and onDestroy cancels its notification before the binding is released.
     */
    public RecorderService recorderService;

    private RelativeLayout spectrumContainer;
    private ImageView recordingCircle;
    private ImageView resetButton, recordButton, saveButton;
    /**
     * Becomes true only when the SoundPool reports that the alert sound has finished loading, and
     * is never set back to false in this class.
     */
    public boolean soundLoaded;
    private ConstraintLayout rootLayout;
    private LinearLayout recordWarningLayout;
    private ImageView cameraIcon;
    private ImageView recordStateIcon;
    private RecyclerView markRecyclerView;
    private FrameLayout adContainer;
    /**
     * Static map from the ContextWrapper used for binding to its connection. unbindRecorderService
     * uses it to find the exact ServiceConnection that must be passed to unbindService. The keys
     * are weak, so an entry can be dropped once no ServiceBinding holds its wrapper.
     */
    private static final WeakHashMap<ContextWrapper, RecorderConnection> serviceConnections = new WeakHashMap<>();
    /**
     * Null when bindService returned false. unbindRecorderService accepts null and then does
     * nothing.
     */
    public ServiceBinding serviceBinding;
    private ImageView levelButton;

    private MarkAdapter markAdapter;

    private MarkDialog markDialog;
    public SharedPreferences prefs;
    private ImageView calibrateButton;
    private LinearLayout beforeCalibrateTvLayout;
    private LinearLayout calibrateTvLayout;
    private LinearLayout calibrateLayout;
    private TextView calibrateDesText;
    private TextView calibrateDbText;
    private ImageView calibrateAddButton;
    private ImageView calibrateSubtractButton;
    private TextView calibrateOkText;
    private TextView calibrateCancelText;
    private ImageView calibrateAddSubtractIcon;
    /**
     * Added to every raw sample in onSample and kept within -50..+50 by adjustCalibrate. Changes
     * take effect on live readings while the panel is open, but only the OK text persists them
     * under "calibrateValue".
     */
    public float calibrateOffset;
    /**
     * Offset captured when the calibration panel opens. Cancel, or a second tap on the calibrate
     * button, copies it back into calibrateOffset.
     */
    private float calibrateBackup;

    /**
     * Chooses between light and dark resources in every drawing method. It is persisted under
     * "isLight" (default true) and flipped by the theme button.
     */
    public boolean isLight;
    private ImageView spectrumButton;
    private ImageView markListButton;
    private LinearLayout markButtonLayout;
    private TextView markText;
    private RelativeLayout markLayout;
    private TextView markEmptyText;
    private WarningHandler warningHandler;
    /**
     * Mirrors the last value passed to setWarning, so applyTheme recolors the warning banner only
     * when it is meant to be showing.
     */
    private boolean warningFlag = false;
    private LinearLayout cameraLayout;
    private LinearLayout historyLayout;
    private ImageView historyIcon;
    private LinearLayout themeLayout;
    private ImageView themeIcon;
    private LinearLayout settingLayout;
    private ImageView settingIcon;
    private SoundDiscView soundDiscView;
    private MySpectrumView spectrumView;
    private CoordinateAxisView axisView;
    private TextView minDesText, maxDesText, avgDesText, dbText, levelText, recordTimeText;
    private LinearLayout minTvLayout, avgTvLayout, maxTvLayout, currentTvLayout;
    private ConstraintLayout markAndSpectrumLayout;
    private LinearLayout bannerLayout;
    private View dividerView;
    private View markListDivider;
    private View markDivider;
    /**
     * Marks of the current session, shared by reference with the spectrum view and the adapter.
     * Every add or delete is followed by saveMarks, so the stored string matches the list.
     */
    private final List<MarkModel> markList = new ArrayList<>();
    /**
     * Min, average and max are not computed here. refreshLevelDisplay copies them from
     * RecorderService's static fields each time it runs.
     */
    private float minDb = 0;
    private float avgDb = 0;
    private float maxDb = 0;
    /**
     * Last calibrated reading, floored at 0 in onSample. refreshDigits and showCalibratePanel
     * treat a value of exactly 0 as no reading and show 0 for the raw value.
     */
    public float currentDb = 0;
    /**
     * Limits the cannot-calibrate toast to at most one every 2500 ms.
     */
    private long lastToastTime;

    /**
     * Sent as "is_save_recorder" with save command 202. It is reloaded from "isMedia" on every
     * resume and set by the answer to the first-save dialog.
     */
    private boolean isMediaSave;

    /**
     * Duration of the last sample in milliseconds. The new-mark dialog receives it divided by
     * 1000, that is in whole seconds.
     */
    private long recordTime;
    /**
     * Main-thread handler used only for the repeating calibration steps. Clearing all of its
     * callbacks therefore stops exactly that loop and nothing else.
     */
    private Handler handler = new Handler();
    /**
     * True while a long-press repeat may be scheduled. The touch listener clears the handler only
     * when this flag is set.
     */
    private boolean isCalibrating = false;
    /**
     * Session time in tenths of a second (duration / 100). For example, 12 345 ms gives 123. It is
     * stored in each new mark and compared with lastMarkTime to decide when marking may resume.
     */
    private int markTime;
    private boolean autoStartPending = false;  // set when a new recording is started; cleared by the first sample
    private int lastMarkTime;                  // mark time of the most recently added mark
    private GiftSwitchView giftView;
    /**
     * Set by onResume just before rebinding, so that onServiceConnected does not start a new
     * recording on its own. Nothing in this class sets it back to false.
     */
    private boolean isServiceRestart = false;
    /**
     * Created on broadcast value 57 and dismissed on value 4.
     */
    private DialogLoading loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window flags are applied before super.onCreate and setContentView, so the
        // transparent status bar and full-screen layout are in place for the first layout pass.
        setupWindow();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindViews();
        // Views must be looked up first, because initEverything attaches listeners, state and
        // theme to them.
        initEverything();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any pending calibration repeat before the handler reference is cleared.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // The receiver is unregistered, so service broadcasts no longer reach a destroyed
        // activity.
        if (uiReceiver != null) {
            unregisterReceiver(uiReceiver);
            uiReceiver = null;
        }
        if (recorderService != null) {
            // The notification is cancelled through the service reference while it is still held,
            // before the binding is released below.
            recorderService.cancelNotification(true);
            recorderService = null;
        }
        if (serviceBinding != null) {
            // Unbinding goes through the map entry created in bindRecorderService. A binding that
            // was already removed is a no-op.
            unbindRecorderService(serviceBinding);
            serviceBinding = null;
        }

        // The load listener is detached before release, so no load callback reaches this activity
        // afterwards.
        if (soundPool != null) {
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (warningHandler != null) {
            warningHandler.removeCallbacksAndMessages(null);
            warningHandler = null;
        }
        if (spectrumView != null) {
            spectrumView.release();
        }

        if (giftView != null) {
            giftView.release();
        }
        if (bannerLayout != null) {
            // The banner is released through AdsHelper with the same layout that was passed to
            // showBannerAd, before its child views are removed.
            AdsHelper.getInstance(getApplication()).releaseBannerAd(bannerLayout);
            bannerLayout.removeAllViews();
            bannerLayout = null;
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }

        PromotionHelper.release(getApplication());

    }

    /**
     * LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets content draw under the transparent status
     * bar. On screens with a notch, FLAG_FULLSCREEN is cleared so the window does not run in
     * full-screen mode there.
     */
    private void setupWindow() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (ScreenUtils.hasNotch(this)) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.cl_main_root);
        recordWarningLayout = findViewById(R.id.ll_record_warning);
        soundDiscView = findViewById(R.id.sound_disc_view);
        markAndSpectrumLayout = findViewById(R.id.cl_mark_and_spectrum_layout);
        spectrumView = findViewById(R.id.mySpectrumView);
        axisView = findViewById(R.id.coordinateAxisView);
        spectrumContainer = findViewById(R.id.rl_mySpectrumView);

        currentTvLayout = findViewById(R.id.ll_current_tv_layout);
        minTvLayout = findViewById(R.id.ll_min_tv_layout);
        avgTvLayout = findViewById(R.id.ll_avg_tv_layout);
        maxTvLayout = findViewById(R.id.ll_max_tv_layout);
        maxDesText = findViewById(R.id.tv_max_des);
        minDesText = findViewById(R.id.tv_min_des);
        avgDesText = findViewById(R.id.tv_avg_des);
        dbText = findViewById(R.id.tv_db);
        levelText = findViewById(R.id.tv_level);
        dividerView = findViewById(R.id.v_main_divider);
        recordTimeText = findViewById(R.id.tv_record_time);

        recordingCircle = findViewById(R.id.iv_recording_circle);
        resetButton = findViewById(R.id.iv_record_reset_btn);
        recordButton = findViewById(R.id.iv_record_btn);
        saveButton = findViewById(R.id.iv_record_save_btn);
        levelButton = findViewById(R.id.iv_level_btn);
        calibrateButton = findViewById(R.id.iv_calibrate_btn);
        cameraLayout = findViewById(R.id.bottom_ll_camera);
        cameraIcon = findViewById(R.id.bottom_iv_camera);
        historyLayout = findViewById(R.id.bottom_ll_history);
        historyIcon = findViewById(R.id.bottom_iv_history);
        themeLayout = findViewById(R.id.bottom_ll_theme);
        themeIcon = findViewById(R.id.bottom_iv_theme);
        settingLayout = findViewById(R.id.bottom_ll_setting);
        settingIcon = findViewById(R.id.bottom_iv_setting);
        recordStateLayout = findViewById(R.id.bottom_ll_record_state);
        recordStateIcon = findViewById(R.id.bottom_iv_record_state);

        calibrateLayout = findViewById(R.id.ll_calibrate_layout);
        calibrateDesText = findViewById(R.id.tv_calibrate_des);
        beforeCalibrateTvLayout = findViewById(R.id.ll_before_calibrate_tv_layout);
        calibrateTvLayout = findViewById(R.id.ll_calibrate_tv_layout);
        calibrateAddSubtractIcon = findViewById(R.id.iv_calibrate_add_subtract);
        calibrateDbText = findViewById(R.id.tv_show_calibrate_db);
        calibrateAddButton = findViewById(R.id.iv_calibrate_add);
        calibrateSubtractButton = findViewById(R.id.iv_calibrate_subtract);
        calibrateOkText = findViewById(R.id.tv_calibrate_ok);
        calibrateCancelText = findViewById(R.id.tv_calibrate_cancel);

        spectrumButton = findViewById(R.id.iv_show_spectrum);
        markListButton = findViewById(R.id.iv_show_mark_list);
        markListDivider = findViewById(R.id.v_mark_list_divider);
        markButtonLayout = findViewById(R.id.ll_mark_btn);
        markText = findViewById(R.id.tv_mark);
        markDivider = findViewById(R.id.v_mark_divider);
        markLayout = findViewById(R.id.main_rl_mark_layout);
        markEmptyText = findViewById(R.id.main_tv_mark_empty);
        markRecyclerView = findViewById(R.id.main_mark_recycler_view);
        adContainer = findViewById(R.id.fl_google_ad);
        // The gift image comes from a layout inflated without a parent. It is not added to this
        // screen here; onPromotionListReady later hands it to PromotionHelper.attachGift.
        giftView = LayoutInflater.from(this).inflate(net.fenvaro.promotionsdk.R.layout.layout_toolbar_gift_item, null).findViewById(net.fenvaro.promotionsdk.R.id.iv_gift_cover);
    }

    private LinearLayout recordStateLayout;
    private UiChangeReceiver uiReceiver;

    private void initEverything() {
        // Binding is started first but connects asynchronously. Its onServiceConnected runs on the
        // main thread after onCreate returns, so the preferences and views set up below are ready
        // when it may start recording.
        serviceBinding = bindRecorderService(this);
        // Must run before initAds, initStatus and applyTheme, which read prefs, calibrateOffset
        // and isLight.
        loadPrefs();
        initAds();
        initSound();
        registerNoiseReceiver();
        // initStatus sets the enabled state of the reset and save buttons, which applyTheme then
        // reads to choose their images, so the order matters.
        initStatus();
        applyTheme();

        cameraLayout.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        themeLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        levelText.setOnClickListener(this);
        levelButton.setOnClickListener(this);
        calibrateButton.setOnClickListener(this);
        calibrateCancelText.setOnClickListener(this);
        calibrateOkText.setOnClickListener(this);
        calibrateAddButton.setOnClickListener(this);
        calibrateSubtractButton.setOnClickListener(this);
        spectrumButton.setOnClickListener(this);
        markListButton.setOnClickListener(this);
        markButtonLayout.setOnClickListener(this);

        // A long press starts the repeat loop, and the touch listener stops it when the finger
        // lifts. The touch listener returns false, so plain clicks and long clicks still reach
        // their own handlers.
        calibrateAddButton.setOnLongClickListener(this::onCalibrateAddLongClick);
        calibrateAddButton.setOnTouchListener(this::onCalibrateTouch);
        calibrateSubtractButton.setOnLongClickListener(this::onCalibrateSubtractLongClick);
        calibrateSubtractButton.setOnTouchListener(this::onCalibrateTouch);
    }

    /**
     * Both keys have defaults, offset 0 and light theme, so a first launch works with an empty
     * preference file.
     */
    private void loadPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        calibrateOffset = prefs.getFloat("calibrateValue", 0.0f);
        isLight = prefs.getBoolean("isLight", true);
    }

    public SoundPool soundPool;

    private void initSound() {
        // At most one stream plays at a time. Loading is asynchronous, and soundLoaded changes
        // only inside the completion listener.
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        if (soundPool != null) {
            soundPool.load(this, R.raw.alert_sound, 1);
            soundPool.setOnLoadCompleteListener(this::onSoundLoaded);
        }
    }

    /**
     * Sets the button states for an idle screen. When RecorderService.state is not 0, it then
     * copies the service's static snapshot, so a recreated activity shows the session that is
     * already running.
     */
    private void initStatus() {
        soundDiscView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        resetButton.setEnabled(false);
        saveButton.setEnabled(false);
        // A stored offset at a limit starts with that button greyed out. For example, an offset of
        // 50 disables the add button at alpha 0.5.
        if (calibrateOffset == 50.0f) {
            calibrateAddButton.setEnabled(false);
            calibrateAddButton.setAlpha(0.5f);
        } else if (calibrateOffset == -50.0f) {
            calibrateSubtractButton.setEnabled(false);
            calibrateSubtractButton.setAlpha(0.5f);
        }

        markButtonLayout.setEnabled(false);

        // State 1 draws the pause image with the recording circle and state 2 draws the start
        // image. Any other non-zero state restores only the numbers and the graph.
        if (RecorderService.state != 0) {
            minDb = RecorderService.minValue;
            maxDb = RecorderService.maxValue;
            avgDb = RecorderService.avgValue;
            currentDb = RecorderService.currentDb;
            long duration = RecorderService.duration;
            int serviceState = RecorderService.state;
            if (serviceState == 1) {
                showRecordingState();
            } else if (serviceState == 2) {
                showStartedState();
            }
            recordTimeText.setText(DateUtils.formatDuration(duration));
            // The graph is reset and seeded with the single current reading, because this activity
            // kept no earlier samples.
            spectrumView.reset();
            spectrumView.addSample(currentDb, duration);
            soundDiscView.setLevel(currentDb);
            refreshLevelDisplay();
        }

        // Warnings are on by default. Message 0 goes to WarningHandler, created on first need;
        // with warnings off, the banner is hidden.
        if (prefs.getBoolean("isEnableWarning", true)) {
            if (warningHandler == null) {
                warningHandler = new WarningHandler(this);
            }
            warningHandler.sendEmptyMessage(0);
        } else {
            setWarning(false);
        }
    }

    /**
     * Listens for the service's UI-change action. RECEIVER_NOT_EXPORTED means broadcasts from
     * other apps are not delivered to this receiver.
     */
    private void registerNoiseReceiver() {
        uiReceiver = new UiChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
        ContextCompat.registerReceiver(this, uiReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Dispatches by view identity. Buttons guarded by a RateLimiter check do nothing while that
     * check returns true, which stops a fast double tap from sending a command twice.
     */
    @Override
    public void onClick(View view) {
        if (view == cameraLayout) {
            if (!RateLimiter.isWithinDefaultInterval()) {
                openCamera();
            }
        } else if (view == resetButton) {
            if (!RateLimiter.isWithinInterval(500L)) {
                onResetButtonClick();
            }
        } else if (view == recordButton) {
            if (!RateLimiter.isWithinInterval(500L)) {
                // In state 1 the tap sends command 201. In any other state it checks permission
                // and sends the start command.
                if (RecorderService.state == 1) {
                    startPauseService();
                } else if (hasPermission()) {
                    startRecording(false);
                }
            }
        } else if (view == saveButton) {
            if (!RateLimiter.isWithinDefaultInterval()) {
                onSaveClick();
            }
        } else if (view == historyLayout) {
            startActivityWithAd(new Intent(this, HistoryActivity.class));
        } else if (view == calibrateAddButton) {
            adjustCalibrate(true);
        } else if (view == calibrateSubtractButton) {
            adjustCalibrate(false);
        } else if (view == calibrateCancelText) {
            markAndSpectrumLayout.setVisibility(View.VISIBLE);
            calibrateLayout.setVisibility(View.GONE);
            calibrateOffset = calibrateBackup;
        } else if (view == calibrateOkText) {
            // Only OK persists the offset. Closing the panel any other way discards the
            // adjustment.
            prefs.edit().putFloat("calibrateValue", calibrateOffset).apply();
            markAndSpectrumLayout.setVisibility(View.VISIBLE);
            calibrateLayout.setVisibility(View.GONE);
        } else if (view == levelText || view == levelButton) {
            showAboutDialog();
        } else if (view == markButtonLayout) {
            if (!RateLimiter.isWithinDefaultInterval()) {
                // Time and level are captured at the press, so the mark refers to that moment even
                // if samples keep arriving while the dialog is open. For example, a press at 12
                // 345 ms stores time 123, and the dialog shows 12 seconds.
                int time = markTime;
                MarkModel mark = new MarkModel();
                mark.setMarkTime(time);
                mark.setMarkDb((int) currentDb);

                markDialog = new MarkDialog(this, this, isLight, (int) (recordTime / 1000), (int) currentDb, "", false, new MarkDialog.MarkCallback() {
                    // A mark that has not been saved yet has nothing to delete, so this callback
                    // does nothing.
                    @Override
                    public void onDelete() {

                    }

                    @Override
                    public void onSave(String notes) {
                        // When the first mark is about to be added while only the graph is
                        // showing, the list icon changes from its empty image to the default one.
                        if (markList.isEmpty() && markLayout.getVisibility() == View.GONE) {
                            if (isLight) {
                                markListButton.setImageResource(R.drawable.ic_record_list_default);
                            } else {
                                markListButton.setImageResource(R.drawable.ic_record_list_dark_default);
                            }
                        }
                        // lastMarkTime takes the time captured when the mark button was
                        // pressed, not the time of saving. The check below compares it with
                        // markTime, which onSample may have advanced while the dialog was open. If
                        // more than 10 units passed, the button stays enabled.
                        lastMarkTime = time;

                        // Disable marking until the recording has moved past this mark
                        if (markTime - lastMarkTime <= 10) {
                            setMarkButtonEnabled(false);
                        }
                        mark.setMarkNotes(notes);
                        markList.add(mark);
                        spectrumView.setMarkList(markList);
                        // The mark panel is updated only while visible. The adapter is created
                        // lazily the first time marks are shown, and after that it receives every
                        // list change.
                        if (markLayout.getVisibility() == View.VISIBLE) {
                            if (markEmptyText.getVisibility() == View.VISIBLE) {
                                markEmptyText.setVisibility(View.GONE);
                            }
                            if (markRecyclerView.getVisibility() == View.GONE) {
                                markRecyclerView.setVisibility(View.VISIBLE);
                            }
                            if (markAdapter == null) {
                                setupMarkList();
                            }
                        }
                        if (null != markAdapter) {
                            markAdapter.setMarks(markList);
                        }
                        // Persists the whole list after each add, so the stored string always
                        // holds every mark of the session.
                        saveMarks();
                    }
                });
                markDialog.show();
            }
        } else if (view == spectrumButton) {
            if (!RateLimiter.isWithinDefaultInterval()) {
                // Acts only when the mark list covers the graph. Tapping it while the graph is
                // already showing changes nothing.
                if (markLayout.getVisibility() == View.VISIBLE) {
                    markLayout.setVisibility(View.GONE);
                    updateSpectrumButtons(true);
                }
            }
        } else if (view == markListButton) {
            if (!RateLimiter.isWithinDefaultInterval()) {
                // Opens the panel with either the list or the empty text, depending on whether any
                // marks exist, and marks the list tab as selected.
                if (markLayout.getVisibility() == View.GONE) {
                    markLayout.setVisibility(View.VISIBLE);
                    if (!markList.isEmpty()) {
                        if (markEmptyText.getVisibility() == View.VISIBLE) {
                            markEmptyText.setVisibility(View.GONE);
                        }
                        if (markRecyclerView.getVisibility() == View.GONE) {
                            markRecyclerView.setVisibility(View.VISIBLE);
                        }
                        if (markAdapter == null) {
                            setupMarkList();
                        }
                    } else {
                        if (markRecyclerView.getVisibility() == View.VISIBLE) {
                            markRecyclerView.setVisibility(View.GONE);
                        }
                        if (markEmptyText.getVisibility() == View.GONE) {
                            markEmptyText.setVisibility(View.VISIBLE);
                        }
                    }
                    updateSpectrumButtons(false);
                }
            }
        } else if (view == calibrateButton) {
            // The calibrate button toggles the panel. Closing it this way behaves like cancel and
            // restores the saved offset.
            if (calibrateLayout.getVisibility() == View.GONE) {
                showCalibratePanel();
            } else {
                markAndSpectrumLayout.setVisibility(View.VISIBLE);
                calibrateLayout.setVisibility(View.GONE);
                calibrateOffset = calibrateBackup;
            }
        } else if (view == themeLayout) {
            // The new theme is persisted before repainting, so a later onCreate reads the same
            // choice.
            isLight = !isLight;
            prefs.edit().putBoolean("isLight", isLight).apply();
            applyTheme();
        } else if (view == settingLayout) {
            startActivityWithAd(new Intent(this, SettingActivity.class));
        }
    }

    /**
     * Returning true consumes the long press, so no extra click step fires when the finger lifts.
     */
    private boolean onCalibrateAddLongClick(View view) {
        if (!isCalibrating) {
            isCalibrating = true;
        }
        startCalibrateRepeat(true);
        return true;
    }

    /**
     * Returns false so the button still processes the gesture for clicks and long clicks.
     */
    private boolean onCalibrateTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (isCalibrating) {
                isCalibrating = false;
                handler.removeCallbacksAndMessages(null);
            }
        }
        return false;
    }

    private boolean onCalibrateSubtractLongClick(View view) {
        if (!isCalibrating) {
            isCalibrating = true;
        }
        startCalibrateRepeat(false);
        return true;
    }

    /**
     * Applies one step, then schedules the next after 500 ms. The repeat stops when the offset
     * reaches +50 while increasing, -50 while decreasing, or when adjustCalibrate refuses. For
     * example, pressing add from 48 gives 49, then 50 after 500 ms, and then the queue is cleared.
     * The touch listener ends the loop on ACTION_UP.
     */
    private void startCalibrateRepeat(boolean increase) {
        if (!adjustCalibrate(increase)) {
            return;
        }
        if (!increase || calibrateOffset != 50) {
            if (increase || calibrateOffset != -50) {
                handler.postDelayed(() -> startCalibrateRepeat(increase), 500);
                return;
            }
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The offset digits are drawn without a sign, so this icon carries it: the add image for 0 and
     * above, the subtract image below 0. For example, -7 shows "7" next to the subtract image.
     */
    private void updateCalibrateIcon() {
        if (calibrateOffset >= 0) {
            if (isLight) {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_add);
            } else {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_add_dark);
            }
        } else {
            if (isLight) {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_subtract);
            } else {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_subtract_dark);
            }
        }
    }

    /**
     * Changes the offset by one only while RecorderService.state is 1, and returns true there even
     * when a limit blocked the change. In any other state it returns false and shows at most one
     * toast every 2500 ms. Reaching +50 or -50 greys out that button and re-enables the opposite
     * one; for example, 49 plus one gives 50 and disables add.
     */
    private boolean adjustCalibrate(boolean increase) {
        int serviceState = RecorderService.state;
        if (serviceState == 1) {
            float newVal;
            if (increase) {
                if (calibrateOffset < 50.0f) {
                    newVal = ++calibrateOffset;
                    if (newVal == 50.0f) {
                        calibrateAddButton.setEnabled(false);
                        calibrateAddButton.setAlpha(0.5f);
                    }
                    if (!calibrateSubtractButton.isEnabled()) {
                        calibrateSubtractButton.setEnabled(true);
                        calibrateSubtractButton.setAlpha(1.0f);
                    }
                }
            } else if (calibrateOffset > -50.0f) {
                newVal = --calibrateOffset;
                if (newVal == -50.0f) {
                    calibrateSubtractButton.setEnabled(false);
                    calibrateSubtractButton.setAlpha(0.5f);
                }
                if (!calibrateAddButton.isEnabled()) {
                    calibrateAddButton.setEnabled(true);
                    calibrateAddButton.setAlpha(1.0f);
                }
            }
            return true;
        }
        long now = System.currentTimeMillis();
        if (now - lastToastTime >= 2500) {
            lastToastTime = now;
            Toast.makeText(this, getString(R.string.can_not_calibrate_when_pause), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Saves the offset for cancel, draws the raw-reading and offset digits, and swaps the graph
     * area for the panel. It then sets both buttons from the offset, since a cancelled session may
     * have left them out of step. The raw value is currentDb minus the offset, so 62 with offset 5
     * shows 57; a currentDb of 0 shows 0.
     */
    private void showCalibratePanel() {
        calibrateBackup = calibrateOffset;
        beforeCalibrateTvLayout.removeAllViews();
        calibrateTvLayout.removeAllViews();

        String beforeStr = currentDb == 0.0f ? String.valueOf(0) : String.valueOf((int) (currentDb - calibrateOffset));
        String offsetStr = String.valueOf(Math.abs((int) calibrateOffset));
        updateCalibrateIcon();

        for (int i = 0; i < beforeStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, true, beforeStr.charAt(i));
            beforeCalibrateTvLayout.addView(iv);
        }
        for (int i = 0; i < offsetStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, true, offsetStr.charAt(i));
            calibrateTvLayout.addView(iv);
        }
        markAndSpectrumLayout.setVisibility(View.GONE);
        calibrateLayout.setVisibility(View.VISIBLE);

        if (calibrateOffset == 50.0f) {
            if (calibrateAddButton.isEnabled()) {
                calibrateAddButton.setEnabled(false);
                calibrateAddButton.setAlpha(0.5f);
            }
            if (!calibrateSubtractButton.isEnabled()) {
                calibrateSubtractButton.setEnabled(true);
                calibrateSubtractButton.setAlpha(1.0f);
            }
        } else if (calibrateOffset == -50.0f) {
            if (!calibrateAddButton.isEnabled()) {
                calibrateAddButton.setEnabled(true);
                calibrateAddButton.setAlpha(1.0f);
            }
            if (calibrateSubtractButton.isEnabled()) {
                calibrateSubtractButton.setEnabled(false);
                calibrateSubtractButton.setAlpha(0.5f);
            }
        } else {
            if (!calibrateAddButton.isEnabled()) {
                calibrateAddButton.setEnabled(true);
                calibrateAddButton.setAlpha(1.0f);
            }
            if (!calibrateSubtractButton.isEnabled()) {
                calibrateSubtractButton.setEnabled(true);
                calibrateSubtractButton.setAlpha(1.0f);
            }
        }
    }

    /**
     * Redraws all six digit rows from the stored fields without reading the service. applyTheme
     * calls it so that every digit switches to the current theme's images.
     */
    private void refreshDigits() {
        String minStr = String.valueOf((int) minDb);
        String avgStr = String.valueOf((int) avgDb);
        String maxStr = String.valueOf((int) maxDb);
        String currentStr = String.valueOf((int) currentDb);

        String beforeStr;
        if (currentDb == 0.0f) {
            beforeStr = String.valueOf(0);
        } else {
            beforeStr = String.valueOf((int)(currentDb - calibrateOffset));
        }
        String offsetStr = String.valueOf(Math.abs((int) calibrateOffset));

        minTvLayout.removeAllViews();
        avgTvLayout.removeAllViews();
        maxTvLayout.removeAllViews();
        currentTvLayout.removeAllViews();
        beforeCalibrateTvLayout.removeAllViews();
        calibrateTvLayout.removeAllViews();

        for (int i = 0; i < currentStr.length(); i++) {
            ImageView iv = createLargeDigit(i == 0, currentStr.charAt(i));
            currentTvLayout.addView(iv);
        }
        for (int i = 0; i < beforeStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, true, beforeStr.charAt(i));
            beforeCalibrateTvLayout.addView(iv);
        }
        for (int i = 0; i < offsetStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, true, offsetStr.charAt(i));
            calibrateTvLayout.addView(iv);
        }
        for (int i = 0; i < minStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, false, minStr.charAt(i));
            minTvLayout.addView(iv);
        }
        for (int i = 0; i < maxStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, false, maxStr.charAt(i));
            maxTvLayout.addView(iv);
        }
        for (int i = 0; i < avgStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, false, avgStr.charAt(i));
            avgTvLayout.addView(iv);
        }
    }

    /**
     * Copies min, max and average from RecorderService's static fields, updates the level label
     * from currentDb and redraws the four reading rows; the calibration rows are left to the
     * callers. Values are truncated, so 63.9 is shown as 63.
     */
    private void refreshLevelDisplay() {
        minDb = RecorderService.minValue;
        maxDb = RecorderService.maxValue;
        avgDb = RecorderService.avgValue;

        levelText.setText(levelLabel(currentDb));

        currentTvLayout.removeAllViews();
        avgTvLayout.removeAllViews();
        maxTvLayout.removeAllViews();
        minTvLayout.removeAllViews();

        String minStr = String.valueOf((int) minDb);
        String maxStr = String.valueOf((int) maxDb);
        String avgStr = String.valueOf((int) avgDb);
        String currentStr = String.valueOf((int) currentDb);

        for (int i = 0; i < currentStr.length(); i++) {
            ImageView iv = createLargeDigit(i == 0, currentStr.charAt(i));
            currentTvLayout.addView(iv);
        }
        for (int i = 0; i < minStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, false, minStr.charAt(i));
            minTvLayout.addView(iv);
        }
        for (int i = 0; i < maxStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, false, maxStr.charAt(i));
            maxTvLayout.addView(iv);
        }
        for (int i = 0; i < avgStr.length(); i++) {
            ImageView iv = createSmallDigit(i == 0, false, avgStr.charAt(i));
            avgTvLayout.addView(iv);
        }
    }

    /**
     * Maps a reading to a label by checking 10 dB bands upward. Anything below 30 gives level_20,
     * and each band up to 120 has its own string; for example, 65 falls in [60,70) and gives
     * level_60. 120 or more gives level_120.
     */
    private String levelLabel(float db) {
        if (db < 20) {
            return getString(R.string.level_20);
        } else if (db < 30) {
            return getString(R.string.level_20);
        } else if (db < 40) {
            return getString(R.string.level_30);
        } else if (db < 50) {
            return getString(R.string.level_40);
        } else if (db < 60) {
            return getString(R.string.level_50);
        } else if (db < 70) {
            return getString(R.string.level_60);
        } else if (db < 80) {
            return getString(R.string.level_70);
        } else if (db < 90) {
            return getString(R.string.level_80);
        } else if (db < 100) {
            return getString(R.string.level_90);
        } else if (db < 110) {
            return getString(R.string.level_100);
        } else if (db < 120) {
            return getString(R.string.level_110);
        } else {
            return getString(R.string.level_120);
        }
    }

    /**
     * Builds one digit image for a character of a number string. isCalibration true selects the
     * larger 18x28 dp cell of the calibration panel, and false the 12x20 dp cell of min/avg/max. A
     * leading '1' gets a narrow cell (7 or 5 dp) and its own image. Characters other than 0 to 9,
     * such as '-', get a cell with no image.
     */
    private ImageView createSmallDigit(boolean isFirst, boolean isCalibration, char ch) {
        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams lp;
        // For example, "115" draws a narrow first '1' followed by a normal-width '1' and '5'.
        if (isFirst && ch == '1') {
            lp = isCalibration
                    ? new ViewGroup.LayoutParams(DeviceUtils.dpToPx(this, 7), DeviceUtils.dpToPx(this, 28))
                    : new ViewGroup.LayoutParams(DeviceUtils.dpToPx(this, 5), DeviceUtils.dpToPx(this, 20));
        } else {
            lp = isCalibration
                    ? new ViewGroup.LayoutParams(DeviceUtils.dpToPx(this, 18), DeviceUtils.dpToPx(this, 28))
                    : new ViewGroup.LayoutParams(DeviceUtils.dpToPx(this, 12), DeviceUtils.dpToPx(this, 20));
        }

        switch (ch) {
            case '0':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_0);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_0);
                }
                break;
            // Only a leading '1' uses the _1_1 image that matches the narrow cell; a '1' elsewhere
            // uses the regular one.
            case '1':
                if (isLight) {
                    if (isFirst) {
                        imageView.setImageResource(R.mipmap.icon_number_1_1);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_1);
                    }
                } else if (isFirst) {
                    imageView.setImageResource(R.mipmap.icon_number_black_1_1);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_1);
                }
                break;
            case '2':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_2);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_2);
                }
                break;
            case '3':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_3);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_3);
                }
                break;
            case '4':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_4);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_4);
                }
                break;
            case '5':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_5);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_5);
                }
                break;
            case '6':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_6);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_6);
                }
                break;
            case '7':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_7);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_7);
                }
                break;
            case '8':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_8);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_8);
                }
                break;
            case '9':
                if (isLight) {
                    imageView.setImageResource(R.mipmap.icon_number_9);
                } else {
                    imageView.setImageResource(R.mipmap.icon_number_black_9);
                }
                break;
        }

        imageView.setLayoutParams(lp);
        return imageView;
    }

    /**
     * Uses the same character-to-image mapping as createSmallDigit, in a 32x52 dp cell, or a 10x52
     * dp cell for a leading '1'. On OutOfMemoryError it returns null instead of a view.
     */
    private ImageView createLargeDigit(boolean isFirst, char ch) {
        try {
            ImageView imageView = new ImageView(this);
            ViewGroup.LayoutParams lp;
            if (isFirst && ch == '1') {
                lp = new ViewGroup.LayoutParams(DeviceUtils.dpToPx(this, 10), DeviceUtils.dpToPx(this, 52));
            } else {
                lp = new ViewGroup.LayoutParams(DeviceUtils.dpToPx(this, 32), DeviceUtils.dpToPx(this, 52));
            }

            switch (ch) {
                case '0':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_0);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_0);
                    }
                    break;
                case '1':
                    if (isLight) {
                        if (isFirst) {
                            imageView.setImageResource(R.mipmap.icon_number_1_1);
                        } else {
                            imageView.setImageResource(R.mipmap.icon_number_1);
                        }
                    } else if (isFirst) {
                        imageView.setImageResource(R.mipmap.icon_number_black_1_1);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_1);
                    }
                    break;
                case '2':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_2);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_2);
                    }
                    break;
                case '3':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_3);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_3);
                    }
                    break;
                case '4':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_4);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_4);
                    }
                    break;
                case '5':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_5);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_5);
                    }
                    break;
                case '6':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_6);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_6);
                    }
                    break;
                case '7':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_7);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_7);
                    }
                    break;
                case '8':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_8);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_8);
                    }
                    break;
                case '9':
                    if (isLight) {
                        imageView.setImageResource(R.mipmap.icon_number_9);
                    } else {
                        imageView.setImageResource(R.mipmap.icon_number_black_9);
                    }
                    break;
            }

            imageView.setLayoutParams(lp);
            return imageView;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Records the flag at once but changes the view through runOnUiThread, so it can be called
     * from the sample path. The background is chosen only when the banner goes from hidden to
     * shown, and applyTheme repaints it if the theme changes while it is showing.
     */
    public void setWarning(boolean show) {
        warningFlag = show;
        runOnUiThread(() -> {
            if (show) {
                if (recordWarningLayout.getVisibility() == View.GONE) {
                    if (isLight) {
                        recordWarningLayout.setBackgroundResource(R.drawable.record_warning_bg);
                    } else {
                        recordWarningLayout.setBackgroundResource(R.drawable.record_warning_dark_bg);
                    }
                    recordWarningLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (recordWarningLayout.getVisibility() == View.VISIBLE) {
                    recordWarningLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Repaints every themed view for isLight while keeping each button's enabled look. The record
     * button shows pause only when reset is enabled and state is 1. It then restyles the mark and
     * graph buttons, the adapter and the calibration icon, refreshes the options menu and redraws
     * all digits.
     */
    private void applyTheme() {
        if (warningFlag) {
            if (isLight) {
                recordWarningLayout.setBackgroundResource(R.drawable.record_warning_bg);
            } else {
                recordWarningLayout.setBackgroundResource(R.drawable.record_warning_dark_bg);
            }
        }

        if (isLight) {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setLightMode(this);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            soundDiscView.setBackgroundResource(R.drawable.bg_dial_day);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            if (resetButton.isEnabled()) {
                resetButton.setImageResource(R.drawable.ic_record_reset);
                if (RecorderService.state == 1) {
                    recordButton.setImageResource(R.drawable.ic_record_pause);
                } else {
                    recordButton.setImageResource(R.drawable.ic_record_start);
                }
            } else {
                resetButton.setImageResource(R.drawable.ic_record_reset_no_enable);
                recordButton.setImageResource(R.drawable.ic_record_start);
            }
            if (saveButton.isEnabled()) {
                saveButton.setImageResource(R.drawable.ic_record_save);
            } else {
                saveButton.setImageResource(R.drawable.ic_record_save_no_enable);
            }
            cameraIcon.setImageResource(R.drawable.ic_record_shoot);
            historyIcon.setImageResource(R.drawable.ic_main_history);
            themeIcon.setImageResource(R.drawable.ic_theme_night);
            settingIcon.setImageResource(R.drawable.ic_sidebar_settings);
            levelButton.setImageResource(R.drawable.ic_sidebar_levels_of_noise);
            calibrateButton.setImageResource(R.drawable.ic_sidebar_calibrate);
            resetButton.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            saveButton.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            cameraIcon.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            historyIcon.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            themeIcon.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            settingIcon.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            levelButton.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            calibrateButton.setBackgroundResource(R.drawable.mark_btn_bg_selector);
            recordStateLayout.setBackgroundResource(R.drawable.sound_meter_bg);
            recordStateIcon.setImageResource(R.drawable.img_sound_meter);
            spectrumContainer.setBackgroundResource(R.drawable.sound_spectrum_bg);
            minDesText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            maxDesText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            avgDesText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            dbText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            levelText.setTextColor(getResources().getColor(R.color.light_text_color));
            dividerView.setBackgroundResource(R.color.main_divider_bg);
            recordTimeText.setTextColor(getResources().getColor(R.color.light_text_color));
            calibrateDesText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            calibrateDbText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            calibrateAddButton.setImageResource(R.drawable.ic_calibrate_add);
            calibrateAddButton.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);
            calibrateSubtractButton.setImageResource(R.drawable.ic_calibrate_subtract);
            calibrateSubtractButton.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);
            calibrateOkText.setTextColor(getResources().getColor(R.color.light_text_color));
            calibrateOkText.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);
            calibrateCancelText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            calibrateCancelText.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);
            markEmptyText.setTextColor(getResources().getColor(R.color.light_text_color));
            spectrumView.setIsLight(true);
            axisView.setIsLight(true);
            setTheme(R.style.NoTitleTranslucentTheme);
        } else {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            if (resetButton.isEnabled()) {
                resetButton.setImageResource(R.drawable.ic_record_reset_dark);
                if (RecorderService.state == 1) {
                    recordButton.setImageResource(R.drawable.ic_record_pause_night);
                } else {
                    recordButton.setImageResource(R.drawable.ic_record_start_night);
                }
            } else {
                resetButton.setImageResource(R.drawable.ic_record_reset_dark_no_enable);
                recordButton.setImageResource(R.drawable.ic_record_start_night);
            }
            if (saveButton.isEnabled()) {
                saveButton.setImageResource(R.drawable.ic_record_save_dark);
            } else {
                saveButton.setImageResource(R.drawable.ic_record_save_dark_no_enable);
            }
            cameraIcon.setImageResource(R.drawable.ic_record_shoot_dark);
            historyIcon.setImageResource(R.drawable.ic_main_history_dark);
            themeIcon.setImageResource(R.drawable.ic_theme_day);
            settingIcon.setImageResource(R.drawable.ic_sidebar_settings_dark);
            resetButton.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            saveButton.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            cameraIcon.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            historyIcon.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            themeIcon.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            settingIcon.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            levelButton.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            calibrateButton.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
            levelButton.setImageResource(R.drawable.ic_sidebar_levels_of_noise_dark);
            calibrateButton.setImageResource(R.drawable.ic_sidebar_calibrate_dark);
            recordStateLayout.setBackgroundResource(R.drawable.sound_meter_bg_dark);
            recordStateIcon.setImageResource(R.drawable.img_sound_meter_dark);
            spectrumContainer.setBackgroundResource(R.drawable.sound_spectrum_bg_dark);
            soundDiscView.setBackgroundResource(R.drawable.bg_dial_night);
            minDesText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            maxDesText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            avgDesText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            dbText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            levelText.setTextColor(getResources().getColor(R.color.white));
            dividerView.setBackgroundResource(R.color.main_divider_dark_bg);
            recordTimeText.setTextColor(getResources().getColor(R.color.white));
            calibrateDesText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            calibrateDbText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            calibrateAddButton.setImageResource(R.drawable.ic_calibrate_add_dark);
            calibrateAddButton.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);
            calibrateSubtractButton.setImageResource(R.drawable.ic_calibrate_subtract_dark);
            calibrateSubtractButton.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);
            calibrateOkText.setTextColor(getResources().getColor(R.color.white));
            calibrateOkText.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);
            calibrateCancelText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            calibrateCancelText.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);
            markEmptyText.setTextColor(getResources().getColor(R.color.dark_text_color));
            spectrumView.setIsLight(false);
            axisView.setIsLight(false);
            setTheme(R.style.AppThemeDark);
        }

        if (calibrateLayout.getVisibility() == View.VISIBLE) {
            updateCalibrateIcon();
        }
        // Passing the button's current enabled state reapplies only the theme colors and leaves
        // its state unchanged.
        setMarkButtonEnabled(markButtonLayout.isEnabled());
        // The graph tab counts as selected exactly when the mark panel is hidden.
        updateSpectrumButtons(markLayout.getVisibility() == View.GONE);

        if (null != markAdapter) {
            markAdapter.setLightTheme(isLight);
        }
        updateSpectrumBackground();
        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        invalidateOptionsMenu();
        refreshDigits();
    }

    private void updateSpectrumBackground() {
        if (isLight) {
            spectrumContainer.setBackgroundResource(R.drawable.sound_spectrum_bg);
        } else {
            spectrumContainer.setBackgroundResource(R.drawable.sound_spectrum_bg_dark);
        }
    }

    /**
     * Enabled means full alpha and disabled means 0.5. The colors are reapplied on every call, so
     * this method also serves theme changes.
     */
    private void setMarkButtonEnabled(boolean enabled) {
        markButtonLayout.setEnabled(enabled);
        markButtonLayout.setAlpha(enabled ? 1.0f : 0.5f);
        if (isLight) {
            markText.setTextColor(getResources().getColor(R.color.light_text_color));
            markDivider.setBackgroundResource(R.color.sound_spectrum_bg_stroke);
            markButtonLayout.setBackgroundResource(R.drawable.mark_btn_bg_selector);
        } else {
            markText.setTextColor(getResources().getColor(R.color.dark_text_color));
            markDivider.setBackgroundResource(R.color.sound_spectrum_bg_stroke_dark);
            markButtonLayout.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
        }
    }

    /**
     * True marks the graph tab as selected, with the list icon showing its empty or default image
     * depending on markList. False marks the list tab as selected.
     */
    private void updateSpectrumButtons(boolean isSpectrumVisible) {
        if (isLight) {
            if (isSpectrumVisible) {
                spectrumButton.setImageResource(R.drawable.ic_record_graph_selected);
                spectrumButton.setBackgroundResource(R.drawable.spectrum_selected_btn_bg);
                if (markList.isEmpty()) {
                    markListButton.setImageResource(R.drawable.ic_record_list_empty);
                } else {
                    markListButton.setImageResource(R.drawable.ic_record_list_default);
                }
                markListButton.setBackgroundResource(R.drawable.mark_list_default_btn_bg);
            } else {
                spectrumButton.setImageResource(R.drawable.ic_record_graph_default);
                spectrumButton.setBackgroundResource(R.drawable.spectrum_default_btn_bg);
                markListButton.setImageResource(R.drawable.ic_record_list_selected);
                markListButton.setBackgroundResource(R.drawable.mark_list_selected_btn_bg);
            }
            markListDivider.setBackgroundResource(R.color.mark_list_selected_btn_stroke);
        } else {
            if (isSpectrumVisible) {
                spectrumButton.setImageResource(R.drawable.ic_record_graph_dark_selected);
                spectrumButton.setBackgroundResource(R.drawable.spectrum_selected_btn_bg_dark);
                if (markList.isEmpty()) {
                    markListButton.setImageResource(R.drawable.ic_record_list_empty_dark);
                } else {
                    markListButton.setImageResource(R.drawable.ic_record_list_dark_default);
                }
                markListButton.setBackgroundResource(R.drawable.mark_list_default_btn_bg_dark);
            } else {
                spectrumButton.setImageResource(R.drawable.ic_record_graph_dark_default);
                spectrumButton.setBackgroundResource(R.drawable.spectrum_default_btn_bg_dark);
                markListButton.setImageResource(R.drawable.ic_record_list_dark_selected);
                markListButton.setBackgroundResource(R.drawable.mark_list_selected_btn_bg_dark);
            }
            markListDivider.setBackgroundResource(R.color.mark_list_selected_btn_stroke_dark);
        }
    }

    /**
     * Shared button listener that only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Picks the about layout that matches the theme and offers a single OK button.
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.about));
        if (isLight) {
            builder.setView(R.layout.about_layout_light);
        } else {
            builder.setView(R.layout.about_layout);
        }
        builder.setNegativeButton(getString(android.R.string.ok), MainActivity::dismissDialog);
        builder.create().show();
    }

    private void onSaveClick() {
        // The first save (while "tip_isMedia" is true) sends code 201, clears the flag and asks a
        // question that cannot be cancelled. Both answers store "isMedia" and then send the save
        // code. After that, saves go straight to startSaveService with the stored choice.
        if (prefs.getBoolean("tip_isMedia", true)) {
            startPauseService();
            prefs.edit().putBoolean("tip_isMedia", false).apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.media_screen_on));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(getString(R.string.tip_media));
            builder.setPositiveButton(getString(android.R.string.ok), this::onMediaYes);
            builder.setNegativeButton(getString(android.R.string.no), this::onMediaNo);
            builder.setCancelable(false).create().show();
        } else {
            startSaveService();
        }
    }

    /**
     * Stores the choice for later saves and for onResume, then sends save command 202 carrying it.
     */
    private void onMediaYes(DialogInterface dialog, int which) {
        prefs.edit().putBoolean("isMedia", true).apply();
        isMediaSave = true;
        startSaveService();
        dialog.dismiss();
    }

    /**
     * Same flow as onMediaYes, with the media choice set to false.
     */
    private void onMediaNo(DialogInterface dialog, int which) {
        prefs.edit().putBoolean("isMedia", false).apply();
        isMediaSave = false;
        startSaveService();
        dialog.dismiss();
    }

    /**
     * Back handling is delegated entirely to PromotionHelper; the default back action is not
     * called here.
     */
    @Override
    public void onBackPressed() {
        PromotionHelper.handleBackPress(this);
    }

    /**
     * Runs each time the screen returns. It refreshes promotions when needed, applies
     * keep-screen-on from "isScreenOn" (default on), rebinds when the bound service has no
     * recorder, reloads the media choice and runs the occupied-recording check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (PromotionHelper.needsRefresh()) {
            PromotionHelper.refresh(this);
        }

        if (prefs != null && prefs.getBoolean("isScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A service without a recorder is unbound and bound again. isServiceRestart stops the new
        // connection from starting a recording by itself.
        if (recorderService != null && recorderService.recorder == null) {
            isServiceRestart = true;
            unbindRecorderService(serviceBinding);
            serviceBinding = bindRecorderService(this);
        }
        isMediaSave = prefs.getBoolean("isMedia", false);
        RecordingOccupiedHelper.checkOccupiedRecording(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An open mark dialog is closed when the screen leaves the foreground.
        if (markDialog != null && markDialog.isShowing()) {
            markDialog.dismiss();
        }
    }

    /**
     * Handles request code 101, the code used by hasPermission. Each granted entry calls
     * startRecording(true), which also asks for the battery exemption. Each denied entry opens a
     * dialog that cannot be cancelled; its OK passes that entry's index to
     * onPermissionDialogClick, and its cancel does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (101 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startRecording(true);
                } else {
                    String message = String.format(getString(R.string.microphone_permission), getString(R.string.app_name));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.hint));
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(message);
                    // The loop index is copied to an effectively final local so the lambda can
                    // capture it.
                    int index = i;
                    builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onPermissionDialogClick(permissions, index, dialog, which));
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

    /**
     * This check has a side effect. When RECORD_AUDIO is not granted, it requests
     * PermissionLists.recordPermissions with code 101 and returns false. The answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean hasPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PermissionLists.recordPermissions, 101);
            return false;
        }
        return true;
    }

    /**
     * If no rationale would be shown after a denial, a new request would not show the system
     * dialog. In that case app settings are opened, with getDefaultSettingsIntent as backup, and
     * the next app-open ad is skipped for the return. Otherwise the permission is requested again.
     * A failing startActivity is caught.
     */
    private void onPermissionDialogClick(String[] permissions, int index, DialogInterface dialog, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[index])) {
            AdsHelper.getInstance(getApplication()).skipNextAppOpenAd();

            Intent intent = PermissionIntents.getPermissionSettingsIntent(MainActivity.this);
            if (intent == null) {
                intent = PermissionIntents.getDefaultSettingsIntent(MainActivity.this);
            }
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hasPermission();
        }
    }

    /**
     * The adapter receives markList by reference. Tapping a mark does nothing, and editing opens
     * showMarkDialog with that mark and its position.
     */
    private void setupMarkList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        markRecyclerView.setLayoutManager(linearLayoutManager);

        markAdapter = new MarkAdapter(this, isLight, false, markList, new MarkAdapter.MarkListener() {
            @Override
            public void onMarkClick(MarkModel mark) {
            }

            @Override
            public void onMarkEdit(MarkModel mark, int position) {
                showMarkDialog(mark, position);
            }
        });
        markRecyclerView.setAdapter(markAdapter);
    }

    /**
     * Reopens a saved mark. The dialog receives the time in seconds as markTime / 10, so a stored
     * 123 shows 12.
     */
    private void showMarkDialog(MarkModel mark, int position) {
        markDialog = new MarkDialog(this, this, isLight, mark.getMarkTime() / 10, mark.getMarkDb(), mark.getMarkNotes(), true, new MarkDialog.MarkCallback() {
            @Override
            public void onDelete() {
                new CommonDialog(MainActivity.this, isLight, false, getString(R.string.delete), getString(R.string.delete_mark_msg), getString(R.string.ok), new CommonDialog.ConfirmCallback() {
                    @Override
                    public void onCancel() {
                    }

                    // Removes the mark by identity, then refreshes the graph and either the list
                    // or the empty text. It re-enables marking, since the mark that blocked it may
                    // be gone, and saves.
                    @Override
                    public void onConfirm() {
                        markList.remove(mark);
                        spectrumView.setMarkList(markList);
                        if (!markList.isEmpty()) {
                            markAdapter.setMarks(markList);
                        } else {
                            if (markRecyclerView.getVisibility() == View.VISIBLE) {
                                markRecyclerView.setVisibility(View.GONE);
                            }
                            if (markEmptyText.getVisibility() == View.GONE) {
                                markEmptyText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (!markButtonLayout.isEnabled()) {
                            setMarkButtonEnabled(true);
                        }
                        saveMarks();
                    }
                }).show();
            }

            @Override
            public void onSave(String notes) {
                // Notes are written only when they were empty before or differ from the new text,
                // so an unchanged edit triggers no save.
                if (TextUtils.isEmpty(mark.getMarkNotes())) {
                    mark.setMarkNotes(notes);
                    markAdapter.updateMarkAt(markList, position);
                    saveMarks();
                } else if (!mark.getMarkNotes().equals(notes)) {
                    mark.setMarkNotes(notes);
                    markAdapter.updateMarkAt(markList, position);
                    saveMarks();
                }
            }
        });
        markDialog.show();
    }

    /**
     * All marks are stored as one string under "mark_information", as time,db,notes followed by
     * ",;" for each mark. Empty notes leave that field blank. For example, (123, 65, no notes) and
     * (240, 70, "door") give "123,65,,;240,70,door,;". An empty list stores "". Commas and
     * semicolons in notes are stored as their full-width forms (U+FF0C, U+FF1B), so they can't
     * split the entry.
     */
    private void saveMarks() {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < markList.size(); i++) {
            MarkModel model = markList.get(i);
            if (TextUtils.isEmpty(model.getMarkNotes())) {
                data.append(model.getMarkTime())
                        .append(",")
                        .append(model.getMarkDb())
                        .append(",")
                        .append(",")
                        .append(";");
            } else {
                data.append(model.getMarkTime())
                        .append(",")
                        .append(model.getMarkDb())
                        .append(",")
                        .append(model.getMarkNotes().replace(',', '\uFF0C').replace(';', '\uFF1B'))
                        .append(",")
                        .append(";");
            }
        }
        prefs.edit().putString("mark_information", data.toString()).apply();
    }

    /**
     * State 1 sends code 203 at once. State 2 sends it only after the permission check. Any other
     * state starts a new recording instead, if permission is held.
     */
    private void onResetButtonClick() {
        int serviceState = RecorderService.state;
        if (serviceState == 1) {
            startStopService();
        } else if (serviceState == 2) {
            if (hasPermission()) {
                startStopService();
            }
        } else if (hasPermission()) {
            startRecording(false);
        }
    }

    /**
     * Only from state 0 does it begin a new session: it sets autoStartPending so the first sample
     * enables marking, and it deletes temporary files. In every state it then sends code 200, and
     * isFirstLaunch adds the battery-exemption request.
     */
    private void startRecording(boolean isFirstLaunch) {
        if (isFirstLaunch) {
            StartupHelper.requestBatteryExemption(this);
        }
        if (RecorderService.state == 0) {
            autoStartPending = true;
            RecordFiles.deleteTemporaryFiles(this, prefs);
        }

        startRecordCommand();
    }

    private void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        startActivityWithAd(intent);
    }

    /**
     * If showInterstitialAd returns true, the target activity starts only when the ad closes. If
     * it returns false, the activity starts at once.
     */
    private void startActivityWithAd(Intent intent) {
        if (!AdsHelper.getInstance(getApplication()).showInterstitialAd(this, "", true, new AdsCallback() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
                MainActivity.this.startActivity(intent);
            }
        })) {
            startActivity(intent);
        }
    }

    /**
     * Start image, no recording circle. Reset and save become enabled, and their images change
     * only if they were disabled before.
     */
    public void showStartedState() {
        if (isLight) {
            recordButton.setImageResource(R.drawable.ic_record_start);
        } else {
            recordButton.setImageResource(R.drawable.ic_record_start_night);
        }
        recordingCircle.setVisibility(View.GONE);

        if (!resetButton.isEnabled()) {
            resetButton.setEnabled(true);
            if (isLight) {
                resetButton.setImageResource(R.drawable.ic_record_reset);
            } else {
                resetButton.setImageResource(R.drawable.ic_record_reset_dark);
            }
        }
        if (!saveButton.isEnabled()) {
            saveButton.setEnabled(true);
            if (isLight) {
                saveButton.setImageResource(R.drawable.ic_record_save);
            } else {
                saveButton.setImageResource(R.drawable.ic_record_save_dark);
            }
        }
    }

    /**
     * With "isViewRecordsAfterSaving" on (the default), it opens RecordDetailActivity for the
     * history entry at index 0, passing its id as "id". Otherwise it shows only a toast.
     */
    private void showSaveResult() {
        if (prefs.getBoolean("isViewRecordsAfterSaving", true)) {
            Toast.makeText(getApplicationContext(), getString(R.string.save_successfully), Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(MainActivity.this, RecordDetailActivity.class);
            intent.putExtra("id", HistoryDatabase.getInstance(getApplicationContext()).getAllHistory().get(0).getId());
            startActivityWithAd(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.save_successful_to_history), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every command reaches RecorderService as an int under "sound_meter_service_one": 200 from
     * startRecordCommand, 201, 202 for save with the media flag, and 203.
     */
    private void startSaveService() {
        Intent serviceIntent = new Intent(MainActivity.this, RecorderService.class);
        serviceIntent.putExtra("sound_meter_service_one", 202);
        serviceIntent.putExtra("is_save_recorder", isMediaSave);
        startService(serviceIntent);
    }

    private void startStopService() {
        Intent serviceIntent = new Intent(MainActivity.this, RecorderService.class);
        serviceIntent.putExtra("sound_meter_service_one", 203);
        startService(serviceIntent);
    }

    /**
     * This is the only command whose startService failure is caught, and the failure is only
     * logged.
     */
    private void startRecordCommand() {
        Intent serviceIntent = new Intent(MainActivity.this, RecorderService.class);
        serviceIntent.putExtra("sound_meter_service_one", 200);
        try {
            startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPauseService() {
        Intent serviceIntent = new Intent(MainActivity.this, RecorderService.class);
        serviceIntent.putExtra("sound_meter_service_one", 201);
        startService(serviceIntent);
    }

    /**
     * Pause image with the recording circle shown. Reset and save become enabled, with their
     * images changed only if they were disabled before.
     */
    private void showRecordingState() {
        if (isLight) {
            recordButton.setImageResource(R.drawable.ic_record_pause);
        } else {
            recordButton.setImageResource(R.drawable.ic_record_pause_night);
        }
        recordingCircle.setVisibility(View.VISIBLE);

        if (!resetButton.isEnabled()) {
            resetButton.setEnabled(true);
            if (isLight) {
                resetButton.setImageResource(R.drawable.ic_record_reset);
            } else {
                resetButton.setImageResource(R.drawable.ic_record_reset_dark);
            }
        }
        if (!saveButton.isEnabled()) {
            saveButton.setEnabled(true);
            if (isLight) {
                saveButton.setImageResource(R.drawable.ic_record_save);
            } else {
                saveButton.setImageResource(R.drawable.ic_record_save_dark);
            }
        }
    }

    /**
     * Loads the promotion app list, registers this activity for onPromotionListReady, sets
     * "show_banner_number" to 0 for this launch, and requests consent. The banner is built only
     * after a successful consent update.
     */
    public void initAds() {
        PromotionHelper.loadToolAppList(this, "/ToolAppList.xml");
        PromotionHelper.setPromotionListener(this, this);
        prefs.edit().putInt("show_banner_number", 0).apply();

        PromotionHelper.requestConsent(this, new ConsentCallback() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                // The banner is added only when the user is not ad-free. It goes into its own
                // child layout so onDestroy can pass exactly that view to releaseBannerAd. A
                // consent failure leaves the container empty.
                if (AdFreeChecker.isAdFree(MainActivity.this)) return;

                bannerLayout = new LinearLayout(getApplicationContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                bannerLayout.setLayoutParams(lp);
                adContainer.addView(bannerLayout);

                AdsHelper.getInstance(getApplication()).showBannerAd(MainActivity.this, bannerLayout);
                AdsUtils.registerLifecycle(getLifecycle(), adContainer);
            }

            @Override
            public void onConsentInfoUpdateFailed(String errorMessage) {
            }
        });
    }

    /**
     * Applies the calibration offset and floors the result at 0. For example, raw 42 with offset
     * -5 gives 37, and raw 3 with -5 gives 0. Time fields are set before the UI work, which goes
     * through runOnUiThread so views are touched on the main thread. While warnings are on, a
     * warning message is sent for every sample.
     */
    @Override
    public void onSample(long duration, int amplitudeDb) {
        currentDb = amplitudeDb + calibrateOffset;
        if (currentDb < 0) {
            currentDb = 0;
        }
        recordTime = duration;
        markTime = (int) (duration / 100);

        if (prefs.getBoolean("isEnableWarning", true)) {
            if (warningHandler == null) {
                warningHandler = new WarningHandler(this);
            }
            warningHandler.sendEmptyMessage(0);
        } else {
            setWarning(false);
        }

        runOnUiThread(() -> updateRecordUi(duration));
    }

    /**
     * The first sample after a new start enables marking. After that, a disabled mark button is
     * re-enabled only while the calibration panel is hidden and more than 10 tenths have passed
     * since the last mark. For example, with the last mark at 123, it re-enables at 13 400 ms
     * (134) but not at 13 300 ms (133).
     */
    private void updateRecordUi(long duration) {
        if (autoStartPending) {
            autoStartPending = false;
            setMarkButtonEnabled(true);
        }
        if (!markButtonLayout.isEnabled() && calibrateLayout.getVisibility() == View.GONE) {
            if ((duration / 100) - lastMarkTime > 10) {
                setMarkButtonEnabled(true);
            }
        }
        recordTimeText.setText(DateUtils.formatDuration(duration));
        spectrumView.addSample(currentDb, duration);
        soundDiscView.setLevel(currentDb);
        refreshLevelDisplay();
        // While the panel is open, both calibration rows follow each sample. The raw row is
        // currentDb minus the offset, so 70 with offset 8 shows 62.
        if (calibrateLayout.getVisibility() == View.VISIBLE) {
            beforeCalibrateTvLayout.removeAllViews();
            calibrateTvLayout.removeAllViews();

            String beforeStr = String.valueOf((int) (currentDb - calibrateOffset));
            String offsetStr = String.valueOf(Math.abs((int) calibrateOffset));

            updateCalibrateIcon();
            for (int i = 0; i < beforeStr.length(); i++) {
                ImageView digitView = createSmallDigit(i == 0, true, beforeStr.charAt(i));
                beforeCalibrateTvLayout.addView(digitView);
            }
            for (int i = 0; i < offsetStr.length(); i++) {
                ImageView digitView = createSmallDigit(i == 0, true, offsetStr.charAt(i));
                calibrateTvLayout.addView(digitView);
            }
        }
    }

    @Override
    public void onRecordError(int errorCode) {
    }

    /**
     * Shows the save-failed toast, hides the warning and resets the screen on the main thread.
     */
    @Override
    public void onFailure() {
        Toast.makeText(getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
        setWarning(false);
        runOnUiThread(this::resetRecordingState);
    }

    /**
     * Returns the screen to idle. It shows the start image, disables reset and save, closes any
     * mark dialog, and clears the time, graph and dial. It also zeroes the readings, redraws the
     * calibration rows with raw 0, clears the marks, disables marking and selects the graph tab.
     */
    public void resetRecordingState() {
        if (isLight) {
            recordButton.setImageResource(R.drawable.ic_record_start);
        } else {
            recordButton.setImageResource(R.drawable.ic_record_start_night);
        }
        recordingCircle.setVisibility(View.GONE);

        if (resetButton.isEnabled()) {
            resetButton.setEnabled(false);
            if (isLight) {
                resetButton.setImageResource(R.drawable.ic_record_reset_no_enable);
            } else {
                resetButton.setImageResource(R.drawable.ic_record_reset_dark_no_enable);
            }
        }
        if (saveButton.isEnabled()) {
            saveButton.setEnabled(false);
            if (isLight) {
                saveButton.setImageResource(R.drawable.ic_record_save_no_enable);
            } else {
                saveButton.setImageResource(R.drawable.ic_record_save_dark_no_enable);
            }
        }
        if (markDialog != null && markDialog.isShowing()) {
            markDialog.dismiss();
        }
        recordTimeText.setText("00:00");
        spectrumView.reset();
        soundDiscView.reset();
        currentDb = 0.0f;
        maxDb = 0.0f;
        minDb = 0.0f;
        avgDb = 0.0f;
        recordTime = 0L;

        if (calibrateLayout.getVisibility() == View.VISIBLE) {
            beforeCalibrateTvLayout.removeAllViews();
            calibrateTvLayout.removeAllViews();

            String beforeStr = String.valueOf(0);
            String offsetStr = String.valueOf(Math.abs((int) calibrateOffset));

            updateCalibrateIcon();
            for (int i = 0; i < beforeStr.length(); i++) {
                ImageView digitView = createSmallDigit(i == 0, true, beforeStr.charAt(i));
                beforeCalibrateTvLayout.addView(digitView);
            }
            for (int i = 0; i < offsetStr.length(); i++) {
                ImageView digitView = createSmallDigit(i == 0, true, offsetStr.charAt(i));
                calibrateTvLayout.addView(digitView);
            }
        }
        // Reads min, max and average from RecorderService again, so the rows show the service's
        // values rather than the zeros just set.
        refreshLevelDisplay();
        // Both mark times go back to 0, so the re-enable check in updateRecordUi starts over for
        // the next session.
        lastMarkTime = 0;
        markTime = 0;
        if (!markList.isEmpty()) {
            markList.clear();
        }
        setMarkButtonEnabled(false);
        if (markLayout.getVisibility() == View.VISIBLE) {
            markLayout.setVisibility(View.GONE);
        }
        if (markRecyclerView.getVisibility() == View.VISIBLE) {
            markRecyclerView.setVisibility(View.GONE);
        }
        if (markEmptyText.getVisibility() == View.VISIBLE) {
            markEmptyText.setVisibility(View.GONE);
        }
        updateSpectrumButtons(true);
    }

    /**
     * Stores the list, refreshes the options menu and attaches the gift image, then reports the
     * list as handled.
     */
    @Override
    public boolean onPromotionListReady(ArrayList promotionList) {
        PromotionHelper.updateList(promotionList);
        invalidateOptionsMenu();
        PromotionHelper.attachGift(this, giftView);
        return true;
    }

    private void onSoundLoaded(SoundPool soundPool, int sampleId, int status) {
        soundLoaded = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PromotionHelper.handleActivityResult(this, requestCode, resultCode);
    }

    /**
     * Turns the service's "is_change_ui" value into screen updates. It ignores intents without
     * that extra, intents whose "is_pro_version" flag differs from
     * SettingsProvider.isRestricted(), and any value not listed below.
     */
    private class UiChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("is_change_ui")) {
                return;
            }
            if (intent.getBooleanExtra("is_pro_version", false) != SettingsProvider.isRestricted()) {
                return;
            }
            int value = intent.getIntExtra("is_change_ui", 0);
            switch (value) {
                // Value 0 hides the warning and returns the screen to idle.
                case 0:
                    setWarning(false);
                    resetRecordingState();
                    break;
                case 1:
                    showRecordingState();
                    break;
                // Value 2 shows the start state and also stops and drops any vibrator.
                case 2:
                    showStartedState();
                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }
                    break;
                // Closes the dialog opened by case 57, reports the save, resets the screen, and if
                // cloud auto backup is on passes the id of history entry 0 to the backup
                // repository. This case and showSaveResult both read index 0 of getAllHistory(),
                // so the list must hold at least one entry here.
                case 4:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showSaveResult();
                    setWarning(false);
                    resetRecordingState();
                    if (BackupRepository.Companion.getInstance(MainActivity.this.getApplication()).isCloudAutoBackupEnabled()) {
                        int saveId = HistoryDatabase.getInstance(MainActivity.this).getAllHistory().get(0).getId();
                        BackupRepository.Companion.getInstance(MainActivity.this.getApplication()).queueAutoBackup(MainActivity.this, saveId);
                    }
                    break;
                // Value 57 opens the loading dialog that value 4 later closes.
                case 57:
                    loadingDialog = DialogLoading.create(new WeakReference<>(MainActivity.this), isLight, getString(R.string.saving), false, false);
                    break;
                // Value 55 starts recording without the battery-exemption request.
                case 55:
                    startRecording(false);
                    break;
                // Value 203 clears the screen first, then starts a new recording.
                case 203:
                    resetRecordingState();
                    startRecording(false);
                    break;
            }
        }
    }

    /**
     * Holds the wrapper used for binding. The wrapper is the key into serviceConnections, so
     * keeping this object keeps that weak-keyed entry alive.
     */
    public static final class ServiceBinding {
        public ContextWrapper wrapper;

        public ServiceBinding(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }

    /**
     * Binds through a ContextWrapper over the parent activity, if there is one, otherwise over the
     * activity itself. startService runs first because bindService is called with flags 0, which
     * does not create the service, so only an already started service can connect. Returns null
     * when bindService returns false, leaving no map entry.
     */
    public final ServiceBinding bindRecorderService(MainActivity activity) {
        Activity root = activity.getParent();
        if (null == root) {
            root = activity;
        }
        ContextWrapper wrapper = new ContextWrapper(root);
        Intent intent = new Intent(wrapper, RecorderService.class);
        try {
            wrapper.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecorderConnection conn = new RecorderConnection(activity);
        if (wrapper.bindService(new Intent().setClass(wrapper, RecorderService.class), conn, 0)) {
            serviceConnections.put(wrapper, conn);
            return new ServiceBinding(wrapper);
        }
        return null;
    }

    /**
     * Holds the activity only through a weak reference and skips all work once that reference is
     * cleared.
     */
    public final class RecorderConnection implements ServiceConnection {
        private final WeakReference<MainActivity> activityRef;

        public RecorderConnection(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Takes the service from the binder and makes this activity the recorder's listener, so
         * samples start arriving. When state is 0 and this is not a rebind from onResume, it
         * starts recording at once if permission is held; otherwise it disables marking while
         * hasPermission's request is pending.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity activity = this.activityRef.get();
            if (null != activity) {
                RecorderService.RecorderBinder binder = (RecorderService.RecorderBinder) service;
                recorderService = binder.getService();
                recorderService.getRecorder().setListener(activity);
                if (RecorderService.state == 0 && !isServiceRestart) {
                    if (hasPermission()) {
                        startRecording(true);
                    } else {
                        setMarkButtonEnabled(false);
                    }
                }
            }
        }

        /**
         * Does nothing; recorderService keeps its last value.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Removes the map entry before unbinding, so a second call with the same binding finds nothing
     * and returns without calling unbindService again.
     */
    public void unbindRecorderService(ServiceBinding binding) {
        if (null == binding) return;
        ContextWrapper wrapper = binding.wrapper;
        RecorderConnection conn = serviceConnections.remove(wrapper);
        if (null == conn) return;
        wrapper.unbindService(conn);
    }
}
