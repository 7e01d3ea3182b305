/*
 * Shows one saved sound recording and lets the user rename it, edit its remark, share it, open
 * backups and play its audio with a seek bar, a scrolling waveform and timed marks. The record is
 * found by the intent's "id" in HistoryDatabase and decoded from JSON with Gson. Start-up runs
 * onCreate, bindViews, initUi and bindRecordDetails; that last step parses the saved marks and
 * then hands the decibel sample string to a worker thread, which posts its results back through
 * the main-thread handler. Playback uses one MediaPlayer plus a ValueAnimator whose value follows
 * the play position and drives the seek bar, waveform, mark button and current dB label; playState
 * (0 stopped, 1 playing, 2 paused) and currentPosition are shared by every control path. Each
 * saved change rewrites the whole History JSON for the record and queues an automatic backup.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository;
import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity;
import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.dialog.MarkDialog;
import cn.fenvaro.tools.soundmeter.dialog.NameDialog;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;
import cn.fenvaro.tools.soundmeter.models.MarkModel;
import cn.fenvaro.tools.soundmeter.views.MaxHeightRecyclerView;
import cn.fenvaro.tools.soundmeter.views.MyHorizontalScrollView;
import cn.fenvaro.tools.soundmeter.views.MyScrollView;
import cn.fenvaro.tools.soundmeter.views.PlayRecordMarkView;
import cn.fenvaro.tools.soundmeter.views.PlaySoundRecordView;

import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.google.gson.Gson;

import database.HistoryDatabase;
import app.history.MarkAdapter;
import ads.AdFreeChecker;
import promotion.PromotionHelper;
import app.settings.SettingsProvider;
import app.share.dialog.ShareDialog;
import statusbar.StatusBarHelper;
import app.storage.AdGatedNavigator;
import storage.AudioFocusManager;
import app.storage.DateUtils;
import app.storage.DeviceUtils;
import app.storage.DrawableTint;
import app.storage.FormatHelper;
import app.storage.ImageTint;
import app.storage.RateLimiter;
import app.storage.RecordFiles;
import app.storage.RecordingOccupiedHelper;
import app.storage.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fenvaro.android.xmlparser.utils.AdsUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

/**
 * Handles view clicks, menu item clicks and audio focus changes itself, so `this` is the listener
 * registered for all three.
 */
public class RecordDetailActivity extends AppCompatActivity
        implements View.OnClickListener,
        MenuItem.OnMenuItemClickListener, AudioFocusManager.Listener {
    /**
     * Default shared preferences, set in loadPreferences; read for the "isLight" theme flag and
     * the "show_banner_number" ad counter.
     */
    public SharedPreferences preferences;

    /**
     * Read once from "isLight" (default true); picks every color, icon tint, background and dialog
     * style on the screen.
     */
    private boolean isLightTheme;
    /**
     * In-memory copy of the stored record; every save serializes this whole object, so a field
     * must be set on it before the write or the write drops the change.
     */
    private History history;
    /**
     * Copies of History fields; an empty path hides playback, storageVolume holds the decibel
     * sample string ("db" or "time,db" items joined by ';'), and markString holds the saved marks.
     */
    private String title, path, remark, status, storageVolume, markString;
    private long startTime, duration;
    /**
     * Shown as decibels in the summary; avgValue also chooses the level description text.
     */
    private float minValue, avgValue, maxValue;

    private LinearLayout rootLayout;
    private Toolbar toolbar;
    private LinearLayout contentLayout;
    private TextView titleView;
    private ImageView editTitleView, remarkEditView, playButton, markButton;
    private TextView startTimeDesView;
    private TextView startTimeView;
    private TextView durationDesView;
    private TextView durationView;
    private TextView decibelDesView;
    private TextView decibelView;
    private TextView remarkDesView;
    private TextView remarkView;
    private TextView minDesView;
    private TextView minView;
    private TextView avgDesView;
    private TextView avgView;
    private TextView maxDesView;
    private TextView maxView;
    private GiftSwitchView giftView;
    private FrameLayout adFrame;
    private LinearLayout adContainer;
    /**
     * Records which ad type initUi loaded so onDestroy releases it with the matching AdsHelper
     * call.
     */
    private boolean useNativeAd;

    /**
     * Both stay null until onCreateOptionsMenu runs.
     */
    private MenuItem shareItem;
    private MenuItem backupItem;

    /**
     * Taken from the intent extra "id" (0 when missing); key for every database read and update
     * and the extra passed to ShareActivity.
     */
    private int recordId;

    /**
     * Null until the first startPlayback; after playback completes the player is kept until the
     * next start or stopPlayback releases it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Animates from the player's position to its end in real time, so its value is the play head
     * in milliseconds.
     */
    private ValueAnimator progressAnimator;

    private LinearLayout recordPlayLayout;
    private TextView currentDbView;
    private TextView playStartTimeView,playDurationView;
    private RelativeLayout playDrawView;
    private MyHorizontalScrollView horizontalScrollView;
    private PlaySoundRecordView soundRecordView;
    private PlayRecordMarkView markView;
    private SeekBar playSeekBar;
    private LinearLayout markListLayout;
    private TextView markListTitleView;
    private MaxHeightRecyclerView markRecyclerView;
    private MarkAdapter markAdapter;
    /**
     * durationMs is duration narrowed to int, set by a worker thread before the UI setup is
     * posted, and used as the seek bar maximum. lastSecond is the last whole second written to the
     * time label; 0 makes the next progress change rewrite it.
     */
    private int durationMs,lastSecond = 0;

    /**
     * 0 means stopped or never started, 1 playing, 2 paused; startPlayback, pausePlayback,
     * stopPlayback and the completion and end-of-seek paths are the places that change it.
     */
    private int playState = 0;
    /**
     * Built while the activity is constructed on the main thread, so posted lambdas run on the
     * main thread in the order they were posted.
     */
    private final Handler handler = new Handler();
    /**
     * True while the mark button is disabled; updateMarkButtonState compares against it so the
     * view is touched only when the state flips.
     */
    private boolean markDisabled = false;
    /**
     * Set only when a waveform scroll interrupts playing audio; tells onScrollIdle or
     * onScrollSettled to resume afterwards.
     */
    private boolean isScrolling = false;
    /**
     * Play head in milliseconds, moved by the animator, seek drags, waveform scrolls and mark
     * taps; startPlayback from the stopped state seeks the new player here.
     */
    private long currentPosition = 0;

    /**
     * Marks in units of 100 ms (14 means 1.4 s), kept sorted by time; the mark adapter is built on
     * this same list.
     */
    private final List<MarkModel> markList = new ArrayList<>();
    /**
     * One decibel sample per 200 ms in recording order; only getMarkDb is read back.
     */
    private final List<MarkModel> dbList = new ArrayList<>();
    /**
     * Last seek bar progress from any source, user or programmatic; addMark and the post-edit
     * button checks use it.
     */
    private long positionMs = 0;
    /**
     * Ensures the mark list panel is themed at most once.
     */
    private boolean markListShown = false;

    /**
     * From API 24 a content URI is built through FileProvider with authority
     * "<package>.fileprovider", which has to match a provider declared for the app; older versions
     * get a plain file URI.
     */
    public Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(
                    this,
                    this.getPackageName() + ".fileprovider",
                    file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public void shareAudio(Uri uri) {
        // A null URI does nothing; otherwise one audio stream goes out through a chooser, and the
        // read grant lets the chosen app open a content URI.
        if (uri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("audio/*");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the backup request is handled, for any result code, because a restore may replace
        // or remove this record while the backups screen is open.
        if (requestCode == BACKUP_RESTORE_REQUEST) {
            HistoryDatabase database = HistoryDatabase.getInstance(this);
            HistoryModel historyModel = database.findById(recordId);
            // A missing row, null JSON, or a decoded History whose string form differs from the
            // in-memory copy shows data_modified and closes the screen, so no later save writes
            // the old copy over restored data.
            if (historyModel == null || historyModel.getHistoryJson() == null) {
                ToastHelper.showToast(getApplicationContext(), getString(R.string.data_modified));
                finish();
            } else {
                Gson gson = new Gson();
                History newHistory = gson.fromJson(historyModel.getHistoryJson(), History.class);
                if(!newHistory.toString().equals(history.toString())){
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.data_modified));
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Any click while RateLimiter.isWithinDefaultInterval() returns true is dropped, for all
        // four buttons.
        if (RateLimiter.isWithinDefaultInterval()) {
            return;
        }
        if (view.getId() == R.id.record_detail_iv_remark_edit) {
            showRemarkDialog();
        } else if (view.getId() == R.id.record_detail_iv_edit_title) {
            showRenameDialog();
        } else if (view.getId() == R.id.record_detail_iv_play_btn) {
            // The play button pauses only while playing; from stopped or paused, startPlayback
            // builds a new player or resumes the old one.
            if (playState == 1) {
                pausePlayback();
            } else {
                startPlayback();
            }
        } else if (view.getId() == R.id.record_detail_iv_mark) {
            addMark();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested on every API level except 26, where no orientation request is
        // made.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_record_detail);
        // bindViews must follow setContentView and precede initUi, which reads and themes the
        // views it finds.
        bindViews();
        initUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record_detail, menu);
        MenuItem giftItem = menu.findItem(R.id.record_detail_menu_gift);
        shareItem = menu.findItem(R.id.record_detail_menu_share);
        // The gift item shows only when the gift feature is on and the user is not ad-free; its
        // custom view goes to PromotionHelper and is kept so onDestroy can release it.
        if (net.fenvaro.android.xmlparser.utils.GiftUtils.isGiftEnabled(this) && !AdFreeChecker.isAdFree(this)) {
            giftItem.setVisible(true);
            View inflate = LayoutInflater.from(this)
                    .inflate(net.fenvaro.promotionsdk.R.layout.layout_toolbar_gift_item, null);
            GiftSwitchView giftView = inflate.findViewById(net.fenvaro.promotionsdk.R.id.iv_gift_cover);
            PromotionHelper.setupGiftMenuItem(this, giftItem,giftView);
            this.giftView = giftView;
        } else {
            giftItem.setVisible(false);
        }
        // backupItem must be found before updateMenuIcons, which tints both the share and backup
        // icons.
        backupItem = menu.findItem(R.id.menu_backup_restore);

        updateMenuIcons();
        backupItem.setOnMenuItemClickListener(this);
        shareItem.setOnMenuItemClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the gift view and the ad whose type initUi chose, then empties both containers
        // and drops the references.
        if (giftView != null) {
            giftView.release();
            giftView = null;
        }
        if (adContainer != null) {
            if (useNativeAd) {
                AdsHelper.getInstance(getApplication()).releaseBannerAd(adContainer);
            } else {
                AdsHelper.getInstance(getApplication()).releaseSimpleBannerAd(adContainer);
            }
            adContainer.removeAllViews();
            adContainer = null;
        }
        if (adFrame != null) {
            adFrame.removeAllViews();
            adFrame = null;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.record_detail_menu_share) {
            // Without an audio file only the image share exists, so ShareActivity opens directly
            // through AdGatedNavigator; with a file, ShareDialog offers audio share or the same
            // image share.
            if (path == null) {
                Intent intent = new Intent(this, ShareActivity.class);
                intent.putExtra("id", recordId);
                AdGatedNavigator.startActivityWithAd(this, intent);
            } else {
                new ShareDialog(this, isLightTheme, new ShareDialog.OnShareActionListener() {
                    @Override
                    public void onAudioShare() {
                        shareAudio(getFileUri(new File(path)));
                    }

                    @Override
                    public void onPhotoShare() {
                        Intent intent = new Intent(RecordDetailActivity.this, ShareActivity.class);
                        intent.putExtra("id", recordId);
                        AdGatedNavigator.startActivityWithAd(RecordDetailActivity.this, intent);
                    }
                }).show();
            }
        } else if (item.getItemId() == R.id.menu_backup_restore) {
            // Opened for a result with BACKUP_RESTORE_REQUEST so onActivityResult can check the
            // record after a possible restore.
            AdGatedNavigator.startActivityForResultWithAd(this, new Intent(this, BackupsActivity.class), BACKUP_RESTORE_REQUEST);
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playing audio is paused, not stopped, so it can resume at the same spot; only when the
        // activity is finishing is the player released and focus given back.
        if (playState == 1) {
            pausePlayback();
        }
        if(this.isFinishing()){
            stopPlayback();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only at creation.
        RecordingOccupiedHelper.checkOccupiedRecording(this);
    }

    /**
     * Request code that onActivityResult matches for the backups screen.
     */
    private static final int BACKUP_RESTORE_REQUEST = 3592;

    @Override
    public void onFocusGained() {

    }

    @Override
    public void onFocusLost() {
        // Permanent focus loss pauses rather than stops, keeping the player and position.
        if (playState == 1) {
            pausePlayback();
        }
    }

    @Override
    public void onFocusDucked() {

    }

    @Override
    public void onFocusLostTransient() {
        // Transient loss pauses too; there is no automatic resume when focus returns.
        if (playState == 1) {
            pausePlayback();
        }
    }

    /**
     * Runs on the main thread after the waveform data is set; wires the seek bar, the waveform
     * scroll and the outer scroll view so all three move the same play head.
     */
    private void initPlaybackControls() {
        horizontalScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        soundRecordView.setHorizontalScrollView(horizontalScrollView);
        // Both views get durationMs / 40, e.g. 60000 ms gives 1500, so the waveform and the marks
        // line up.
        soundRecordView.setTimeList(durationMs / 40);

        markView.setTimeList(durationMs / 40);

        // Reserves room for hours when the recording is at least 3,600,000 ms (one hour).
        updateTimeLabelWidth(durationMs >= 3600000);

        playStartTimeView.setText(FormatHelper.formatTime(0));
        playDurationView.setText(" / " + DateUtils.formatDuration(duration));
        updateSeekBarColors();
        updatePlayButton();
        playSeekBar.setMax(durationMs);
        playSeekBar.setProgress(0);

        // Fires both for user drags and for programmatic setProgress from the animator or a
        // scroll; only the fromUser branch seeks the player and moves the waveform, since those
        // other sources already moved it.
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int second = progress / 1000;
                // The label is rewritten only when the whole second changes, e.g. 2999 ms shows 2
                // and 3000 ms shows 3; while lastSecond is 0 it is rewritten on every call.
                if (lastSecond == 0) {
                    playStartTimeView.setText(FormatHelper.formatTime(second));
                    lastSecond = second;
                } else if (Math.abs(second - lastSecond) >= 1) {
                    playStartTimeView.setText(FormatHelper.formatTime(second));
                    lastSecond = second;
                }
                if (fromUser) {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    }
                    if (playDrawView.getVisibility() == View.VISIBLE) {
                        // The waveform takes progress / 10, e.g. 4500 ms gives 450, and only while
                        // it is visible.
                        soundRecordView.setDefaultScaleValue(progress/10);
                    }
                    currentPosition = progress;
                    if (markButton.getVisibility() == View.VISIBLE) {
                        updateMarkButtonState((int) currentPosition);
                    }
                    updateCurrentDb();
                }
                // Kept for every change so a new mark uses the latest position.
                positionMs = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Freezing the animator and the player stops animation frames from overwriting the
                // progress being dragged.
                if (progressAnimator != null) {
                    progressAnimator.pause();
                }
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing before the end starts or resumes at the dragged position (resume seeks
                // to the seek bar progress); dragging to the end leaves playback stopped with the
                // position reset to 0.
                if (currentPosition < durationMs) {
                    startPlayback();
                } else {
                    playState = 0;
                    updatePlayButton();
                    lastSecond = 0;
                    currentPosition = 0;
                }
            }
        });

        soundRecordView.setOnScrollListenerCallback(new PlaySoundRecordView.ScrollListener() {
            @Override
            public void onScrolled(int dx, int dy, int scrollX, int scrollY) {
            }

            @Override
            public void onScrollStarted() {
                // A scroll that begins during playback pauses it and sets isScrolling so it
                // resumes when the scroll ends; a scroll while paused or stopped does not resume
                // afterwards.
                if (playState == 1) {
                    isScrolling = true;
                    pausePlayback();
                }
            }

            @Override
            public void onScrolling(int progress) {
                // setProgress here is programmatic, so the player is not seeked; the later resume
                // in startPlayback seeks to this seek bar progress.
                currentPosition = progress;
                playSeekBar.setProgress(progress);
                if (markButton.getVisibility() == View.VISIBLE) {
                    updateMarkButtonState((int) currentPosition);
                }
                updateCurrentDb();
            }

            @Override
            public void onScrollIdle() {
                // Resumes only a playback the scroll itself paused; scrolling to the very end
                // resets to stopped at 0 instead.
                if (currentPosition < durationMs) {
                    if (isScrolling) {
                        isScrolling = false;
                        startPlayback();
                    }
                } else {
                    playState = 0;
                    updatePlayButton();
                    lastSecond = 0;
                    currentPosition = 0;
                }
            }
        });

        ((MyScrollView) findViewById(R.id.record_detail_scrollview))
                .setOnTouchEventCallBack(this::onScrollSettled);

        // Runs whenever marks exist, so saveMarks rewrites the record on every waveform setup even
        // when no mark moved.
        if (!markList.isEmpty()) {
            // Keep the last mark within the recording length
            MarkModel lastMark = markList.get(markList.size() - 1);
            int markTime = lastMark.getMarkTime();
            // Despite its name this is in mark units of 100 ms: 12345 ms gives 123 (12.3 s), so a
            // last mark at 130 is pulled back to 123; only the last mark is checked because the
            // list is sorted.
            int maxMs = durationMs / 100;
            if (markTime > maxMs) {
                lastMark.setMarkTime(maxMs);
            }
            saveMarks();
        }
        // Redraws all marks on the waveform after the possible clamp.
        markView.updateMarks(markList, true);
    }

    private void bindRecordDetails() {
        // A missing "id" extra yields 0, which loadHistory then looks up.
        recordId = getIntent().getIntExtra("id", 0);
        loadHistory();
        // Caps the title at the screen width minus 100 dp.
        titleView.setMaxWidth(DeviceUtils.getScreenWidth(this) - DeviceUtils.dpToPx(this, 100.0f));
        // An empty title shows the formatted start time; only the field changes here, and the
        // stored title stays empty until a rename saves it.
        if (TextUtils.isEmpty(title)) {
            title = DateUtils.formatDate(startTime);
        }
        titleView.setText(title);
        minView.setText(FormatHelper.formatDecibel(minValue));
        avgView.setText(FormatHelper.formatDecibel(avgValue));
        maxView.setText(FormatHelper.formatDecibel(maxValue));
        startTimeView.setText(DateUtils.formatDate(startTime));
        durationView.setText(DateUtils.formatDuration(duration));
        // The level text uses the average truncated to int, e.g. 63.8 becomes 63.
        FormatHelper.setLevelText(this, decibelView, (int) avgValue);
        remarkView.setText(remark);
        // Saved marks are parsed before loadPlaybackData, which reads the first mark to set the
        // mark button's starting state.
        if (!TextUtils.isEmpty(markString)) {
            parseMarkString();
        }
        loadPlaybackData();
    }

    private void loadHistory() {
        // Decodes the stored JSON into the object every later save writes back.
        history = new Gson().fromJson(HistoryDatabase.getInstance(this).findById(recordId).getHistoryJson(), History.class);
        // A JSON id of 0 is replaced with recordId so saved copies carry the real id.
        if (history.getId() == 0) {
            history.setId(recordId);
        }
        startTime = history.getStartTime();
        status = history.getStatu();
        title = history.getTitle();
        path = history.getPath();
        remark = history.getRemark();
        duration = history.getDuration();
        minValue = history.getMinValue();
        avgValue = history.getAvgValue();
        maxValue = history.getMaxValue();
        storageVolume = history.getStorageVolume();
        markString = history.getMark();
    }

    private void initUi() {
        // Preferences load first because the ad counter and every theme choice depend on them.
        loadPreferences();
        // Counter starting at 0: 0 loads a banner and stores 1, then 1 loads a native ad and
        // stores 0, so a native ad appears on every second opening.
        int number = preferences.getInt("show_banner_number", 0);
        if (number == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadNativeAd();
        } else {
            preferences.edit().putInt("show_banner_number", number + 1).apply();
            loadBannerAd();
        }

        // Window theme and data come before the toolbar, the view colors and the click listeners,
        // which are attached last.
        applyWindowTheme();
        bindRecordDetails();
        setupToolbar();
        applyNavigationTheme();

        editTitleView.setOnClickListener(this);
        remarkEditView.setOnClickListener(this);
        playButton.setOnClickListener(this);
        markButton.setOnClickListener(this);
    }

    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isLightTheme = preferences.getBoolean("isLight", true);
    }

    /**
     * Each view is looked up once here; adContainer is created later by the ad loaders, not found
     * in the layout.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.record_detail_ll_root);
        toolbar = findViewById(R.id.record_detail_toolbar);
        contentLayout = findViewById(R.id.record_detail_ll_content);
        titleView = findViewById(R.id.record_detail_tv_title);
        editTitleView = findViewById(R.id.record_detail_iv_edit_title);
        minDesView = findViewById(R.id.record_detail_tv_min_des);
        minView = findViewById(R.id.record_detail_tv_min);
        avgDesView = findViewById(R.id.record_detail_tv_avg_des);
        avgView = findViewById(R.id.record_detail_tv_avg);
        maxDesView = findViewById(R.id.record_detail_tv_max_des);
        maxView = findViewById(R.id.record_detail_tv_max);
        startTimeDesView = findViewById(R.id.record_detail_tv_start_time_des);
        startTimeView = findViewById(R.id.record_detail_tv_start_time);
        durationDesView = findViewById(R.id.record_detail_tv_duration_des);
        durationView = findViewById(R.id.record_detail_tv_duration);
        decibelDesView = findViewById(R.id.record_detail_tv_decibel_description_des);
        decibelView = findViewById(R.id.record_detail_tv_decibel_description);
        remarkDesView = findViewById(R.id.record_detail_tv_remark_des);
        remarkView = findViewById(R.id.record_detail_tv_remark);
        remarkEditView = findViewById(R.id.record_detail_iv_remark_edit);
        recordPlayLayout = findViewById(R.id.record_detail_ll_record_play);
        currentDbView = findViewById(R.id.record_detail_tv_current_db);
        playStartTimeView = findViewById(R.id.record_detail_tv_play_start_time);
        playDurationView = findViewById(R.id.record_detail_tv_play_duration);
        playButton = findViewById(R.id.record_detail_iv_play_btn);
        markButton = findViewById(R.id.record_detail_iv_mark);
        playDrawView = findViewById(R.id.record_detail_rl_play_draw_view);
        horizontalScrollView = findViewById(R.id.record_detail_hor_scrollview);
        soundRecordView = findViewById(R.id.record_detail_play_sound_record_view);
        markView = findViewById(R.id.record_detail_play_record_mark_view);
        playSeekBar = findViewById(R.id.record_detail_sb_play);
        markListLayout = findViewById(R.id.record_detail_ll_mark_list);
        markListTitleView = findViewById(R.id.record_detail_tv_mark_list);
        markRecyclerView = findViewById(R.id.record_detail_mark_recycle_view);

        adFrame = findViewById(R.id.fl_google_ad);
    }

    // Disables the mark button while the position is within one second of an existing mark
    private void updateMarkButtonState(int positionMs) {
        boolean closeToMark = false;
        int markCount = markList.size();
        for (int i = 0; i < markCount; i++) {
            MarkModel m = markList.get(i);
            // A mark at 14 (1400 ms) and a position of 2300 give a diff of -900, which disables
            // the button; at 2500 the diff is -1100 and it stays enabled.
            long diff = m.getMarkTime() * 100 - positionMs;
            if (diff <= 1000 && diff >= -1000) {
                closeToMark = true;
                break;
            }
        }

        // The view changes only when the computed state differs from markDisabled.
        if (closeToMark != markDisabled) {
            setMarkButtonEnabled(!closeToMark);
            markDisabled = closeToMark;
        }
    }

    private void setMarkButtonEnabled(boolean enabled) {
        markButton.setEnabled(enabled);
        // A disabled button is also drawn at half opacity.
        markButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    private void addMark() {
        int markTime;
        int markDb;
        // Marks need decibel samples; with none the tap does nothing.
        int dbListSize = dbList.size();
        if (dbListSize <= 0) {
            return;
        }
        // The position maps to a 200 ms sample, and the mark time is the sample index × 2 in 100
        // ms units; position 0 takes the first sample.
        if (positionMs == 0) {
            markTime = 0;
            markDb = dbList.get(0).getMarkDb();
        } else if (positionMs >= dbListSize * 200) {
            markTime = (dbListSize * 200) / 100;
            markDb = dbList.get(dbListSize - 1).getMarkDb();
        } else {
            // E.g. 1450 ms gives index 7, mark time 14 (1.4 s) and the dB of dbList[7].
            int index = (int) (positionMs / 200);
            if (index >= dbListSize) {
                markTime = (index - 1) * 2;
                markDb = dbList.get(index - 1).getMarkDb();
            } else {
                markTime = index * 2;
                markDb = dbList.get(index).getMarkDb();
            }
        }
        // The model is built before the dialog but joins the list only on save; cancelling drops
        // it.
        MarkModel markModel = new MarkModel();
        markModel.setMarkTime(markTime);
        markModel.setMarkDb(markDb);
        // The dialog gets whole seconds (14 / 10 = 1), an empty note and no delete option.
        new MarkDialog(this, this, isLightTheme,
                markTime / 10, markDb, "", false, new MarkDialog.MarkCallback() {
            @Override
            public void onDelete() {
            }

            @Override
            public void onSave(String markNotes) {
                markModel.setMarkNotes(markNotes);
                // Appended, then sorted, saved and redrawn; the button check runs after that so a
                // new mark within one second disables it.
                markList.add(markModel);
                sortMarks();
                saveMarks();
                markView.updateMarks(markList, true);
                updateMarkButtonState((int) positionMs);
                // The first mark reveals the panel, themes it once and builds the adapter lazily;
                // afterwards the adapter just gets the new list.
                if (markListLayout.getVisibility() == View.GONE) {
                    if (!markListShown) {
                        applyMarkListTheme();
                        markListShown = true;
                    }
                    markListLayout.setVisibility(View.VISIBLE);
                    if (markAdapter == null) {
                        setupMarkAdapter();
                    } else {
                        markAdapter.setMarks(markList);
                    }
                } else {
                    markAdapter.setMarks(markList);
                }
            }
        }).show();
    }

    // Adds marks for the loudest and quietest samples unless such marks already exist
    private void autoDetectExtremes() {
        // Flags the loudest samples with 2 and the quietest with 1; once any flagged mark exists
        // it does nothing, and the flags persist in the saved string, so a record is scanned only
        // until its first flagged mark is saved.
        int max;
        int min;
        for (int i = 0; i < markList.size(); i++) {
            if (markList.get(i).getMarkDbMaxOrMin() == 2 ||
                    markList.get(i).getMarkDbMaxOrMin() == 1) {
                return;
            }
        }
        // Both extremes start at the first sample; the caller posts this only when dbList is
        // non-empty.
        max = min = dbList.get(0).getMarkDb();
        for (int i = 0; i < dbList.size(); i++) {
            int db = dbList.get(i).getMarkDb();
            if (max < db) {
                max = db;
            } else if (min > db) {
                min = db;
            }
        }

        // Marks appended in this loop are seen by later iterations, so equal extremes within one
        // second collapse: a max of 80 at samples 3, 4 and 9 gives times 6, 8 and 18, where 6 is
        // added, 8 is skipped (|8 - 6| < 10) and 18 is added.
        int i = 0;
        for (; i < dbList.size(); i++) {
            int db = dbList.get(i).getMarkDb();
            if (max == db) {
                int markTime = i * 2;
                boolean isMax = false;
                for (int j = 0; j < markList.size(); j++) {
                    MarkModel mark = markList.get(j);
                    // A mark with the same time and dB is flagged in place instead of duplicated.
                    if (mark.getMarkDb() == db && mark.getMarkTime() == markTime) {
                        isMax = true;
                        mark.setMarkDbMaxOrMin(2);
                        break;
                    }
                    // A same-dB mark within 10 units (one second) counts as already marked and is
                    // left unflagged.
                    if (mark.getMarkDb() == db && Math.abs(markTime - mark.getMarkTime()) < 10) {
                        isMax = true;
                        break;
                    }
                }
                if(!isMax){
                    MarkModel markModel = new MarkModel();
                    markModel.setMarkTime(markTime);
                    markModel.setMarkDb(db);
                    markModel.setMarkDbMaxOrMin(2);
                    markList.add(markModel);
                }
            } else if (min == db) {
                int markTime = i * 2;
                boolean isMin = false;
                for (int j = 0; j < markList.size(); j++) {
                    MarkModel mark = markList.get(j);
                    if (mark.getMarkDb() == db && mark.getMarkTime() == markTime) {
                        isMin = true;
                        mark.setMarkDbMaxOrMin(1);
                        break;
                    }
                    if (mark.getMarkDb() == db && Math.abs(markTime - mark.getMarkTime()) < 10) {
                        isMin = true;
                        break;
                    }
                }
                if(!isMin){
                    MarkModel markModel = new MarkModel();
                    markModel.setMarkTime(markTime);
                    markModel.setMarkDb(db);
                    markModel.setMarkDbMaxOrMin(1);
                    markList.add(markModel);
                }
            }
        }
        // Sorted and saved even when nothing was added, since existing marks may have gained
        // flags.
        sortMarks();
        saveMarks();
        // Reveals the panel the same way addMark does.
        if (markListLayout.getVisibility() == View.GONE) {
            if (!markListShown) {
                applyMarkListTheme();
                markListShown = true;
            }
            markListLayout.setVisibility(View.VISIBLE);
            if (markAdapter == null) {
                setupMarkAdapter();
            } else {
                markAdapter.setMarks(markList);
            }
        } else {
            markAdapter.setMarks(markList);
        }
    }

    private void onScrollSettled() {
        // Same resume-or-reset rule as onScrollIdle, reached through the outer scroll view's touch
        // callback; it acts only when a scroll interrupted playback.
        if (isScrolling) {
            if (currentPosition < durationMs) {
                isScrolling = false;
                startPlayback();
            } else {
                playState = 0;
                updatePlayButton();
                lastSecond = 0;
                currentPosition = 0;
            }
        }
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is the play position in ms; setProgress here is programmatic, so
        // onProgressChanged only updates the label and positionMs.
        int value = (int) animation.getAnimatedValue();
        currentPosition = value;
        playSeekBar.setProgress(value);
        if (playDrawView.getVisibility() == View.VISIBLE) {
            soundRecordView.setDefaultScaleValue(value / 10);
        }
        if (markButton.getVisibility() == View.VISIBLE) {
            updateMarkButtonState(value);
        }
        updateCurrentDb();
    }

    private void onBackClicked(View v) {
        // The toolbar back arrow behaves like the system back action.
        onBackPressed();
    }

    private static int compareMarkTime(MarkModel a, MarkModel b) {
        // Ascending by time; equal times return 0, and since Collections.sort is stable, ties keep
        // their list order.
        if (a.getMarkTime() > b.getMarkTime()) return 1;
        if (a.getMarkTime() == b.getMarkTime()) return 0;
        return -1;
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        // The player is not released here; the next startPlayback from state 0 releases it, while
        // focus is given back at once.
        playState = 0;
        updatePlayButton();
        lastSecond = 0;
        currentPosition = 0;
        AudioFocusManager.abandonFocus(this);
    }

    private void loadPlaybackData() {
        // No file path hides playback; a file without decibel samples gets the plain seek bar; a
        // file with samples gets the waveform, marks and mark button.
        if (TextUtils.isEmpty(path)) {
            if (recordPlayLayout.getVisibility() == View.VISIBLE) {
                recordPlayLayout.setVisibility(View.GONE);
            }
        } else if (TextUtils.isEmpty(storageVolume)) {
            loadPlaybackInBackground();
        } else {
            loadMarksInBackground();
        }
    }

    private void loadMarksInBackground() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Items are "db" or "time,db": "3;5,61;" yields dB 3, then time 5 with dB 61,
                    // and the empty item after the final ';' is dropped by split.
                    String[] split = storageVolume.split(";");
                    for (int i = 0; i < split.length; i++) {
                        String item = split[i];
                        if (item.contains(",")) {
                            String[] vals = item.split(",");
                            MarkModel markModel = new MarkModel();
                            markModel.setMarkTime(Integer.parseInt(vals[0]));
                            markModel.setMarkDb(Integer.parseInt(vals[1]));
                            dbList.add(markModel);
                        } else {
                            MarkModel markModel = new MarkModel();
                            markModel.setMarkDb(Integer.parseInt(item));
                            dbList.add(markModel);
                        }
                    }

                    // Views are touched on the main thread only; this runs there before the
                    // waveform set-up posted below.
                    if (!dbList.isEmpty()) handler.post(() -> {
                        // Shows the first sample's dB, clamped at 0, and runs autoDetectExtremes
                        // on the main thread before the waveform setup posted below.
                        if (currentDbView.getVisibility() == View.GONE) {
                            currentDbView.setVisibility(View.VISIBLE);
                        }
                        int currentDb = dbList.get(0).getMarkDb();
                        if (currentDb < 0) {
                            currentDb = 0;
                        }
                        currentDbView.setText(currentDb + "dB");
                        autoDetectExtremes();
                    });

                    // Set before setSoundData is posted, so initPlaybackControls reads the final
                    // value.
                    durationMs = (int) duration;

                    if (handler != null) {
                        handler.post(() -> setSoundData(split));
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            private void setSoundData(String[] markStr) {
                // Runs on the main thread through the handler, so runOnUiThread executes its
                // lambda at once, after the waveform data is in place.
                soundRecordView.setData(isLightTheme, markStr);
                runOnUiThread(() -> {

                    initPlaybackControls();
                    recordPlayLayout.setVisibility(View.VISIBLE);
                    playDrawView.setVisibility(View.VISIBLE);
                });
            }
        }.start();

        // This runs on the calling thread right after the worker starts, not after parsing. A
        // first mark at or before 10 (1 s) starts the button disabled, matching the one-second
        // rule at position 0; markDisabled follows so later position checks can enable it.
        if (!markList.isEmpty()) {
            MarkModel firstMark = markList.get(0);
            markDisabled = firstMark.getMarkTime() <= 10;
            setMarkButtonEnabled(!markDisabled);
        } else {
            setMarkButtonEnabled(true);
        }
        markButton.setVisibility(View.VISIBLE);
    }

    private void loadPlaybackInBackground() {
        // No path means nothing to play; the thread only sets durationMs before posting the UI
        // reset.
        if (path == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                durationMs = (int) duration;
                if (handler != null) {
                    handler.post(() -> resetPlaybackUi());
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            private void resetPlaybackUi() {
                // Already on the main thread via the handler, so runOnUiThread runs this
                // immediately.
                runOnUiThread(() -> resetPlaybackControls());
            }
        }.start();
    }

    private void parseMarkString() {
        // Entries look like "14,62,door,,2;30,70,,,0": both split into 5 fields, giving note
        // "door" with flag 2, then no note (empty) with flag 0. String.split drops trailing empty
        // fields, so "30,70,," yields just time and dB; 3 or 4 fields read only the note.
        String[] markArray = markString.split(";");
        for (int i = 0; i < markArray.length; i++) {
            String[] markData = markArray[i].split(",");
            MarkModel markModel = new MarkModel();
            markModel.setMarkTime(Integer.parseInt(markData[0]));
            markModel.setMarkDb(Integer.parseInt(markData[1]));
            if (markData.length == 3) {
                if (!TextUtils.isEmpty(markData[2])) {
                    markModel.setMarkNotes(markData[2]);
                }
            } else if (markData.length == 4) {
                if (!TextUtils.isEmpty(markData[2])) {
                    markModel.setMarkNotes(markData[2]);
                }
            } else if (markData.length == 5) {
                if (!TextUtils.isEmpty(markData[2])) {
                    markModel.setMarkNotes(markData[2]);
                }
                if (!TextUtils.isEmpty(markData[4])) {
                    markModel.setMarkDbMaxOrMin(Integer.parseInt(markData[4]));
                }
            }
            markList.add(markModel);
        }
        // Marks found at load reveal the panel and build the adapter before the waveform thread
        // starts.
        if (!markList.isEmpty()) {
            if (!markListShown) {
                applyMarkListTheme();
                markListShown = true;
            }
            markListLayout.setVisibility(View.VISIBLE);
            setupMarkAdapter();
        }
    }

    private void editMark(MarkModel markModel, int index) {
        // Flagged loudest and quietest marks cannot be deleted from the dialog.
        boolean canDelete = markModel.getMarkDbMaxOrMin() != 2 && markModel.getMarkDbMaxOrMin() != 1;
        new MarkDialog(this, this, isLightTheme,
                markModel.getMarkTime() / 10, markModel.getMarkDb(), markModel.getMarkNotes(), canDelete, new MarkDialog.MarkCallback() {
            @Override
            public void onDelete() {
                new CommonDialog(RecordDetailActivity.this, isLightTheme, false,
                        getString(R.string.delete),
                        getString(R.string.delete_mark_msg),
                        getString(R.string.ok), new CommonDialog.ConfirmCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        // Deletion needs confirmation; removing the last mark hides the panel, and
                        // the button re-check may re-enable marking near the removed time.
                        markList.remove(markModel);
                        markView.updateMarks(markList, true);
                        markAdapter.setMarks(markList);
                        if (markList.size() == 0 && markListLayout.getVisibility() == View.VISIBLE) {
                            markListLayout.setVisibility(View.GONE);
                        }
                        saveMarks();
                        if (markButton.getVisibility() == View.VISIBLE) {
                            updateMarkButtonState((int) positionMs);
                        }
                    }
                }).show();
            }

            @Override
            public void onSave(String markNotes) {
                // Writes only when the old note was empty or the new text differs, and updates
                // just the row at index.
                if (TextUtils.isEmpty(markModel.getMarkNotes())) {
                    markModel.setMarkNotes(markNotes);
                    markAdapter.updateMarkAt(markList, index);
                    saveMarks();
                } else if (!markModel.getMarkNotes().equals(markNotes)) {
                    markModel.setMarkNotes(markNotes);
                    markAdapter.updateMarkAt(markList, index);
                    saveMarks();
                }
            }
        }).show();
    }

    // Stores marks as "time,db,notes,,maxOrMin;" entries in the history record
    private void saveMarks() {
        // Runs after every mark change; the marks string is stored on history and the whole record
        // is written.
        StringBuilder sbMark = new StringBuilder();
        for (int i = 0; i < markList.size(); i++) {
            MarkModel m = markList.get(i);
            // Time 14, 62 dB, notes "door" and flag 2 write "14,62,door,,2;"; without notes it is
            // "14,62,,,2;". The fourth field is always empty. parseMarkString splits on ',' and
            // ';', so notes store those characters as their full-width forms (U+FF0C, U+FF1B).
            if (TextUtils.isEmpty(m.getMarkNotes())) {
                sbMark.append(m.getMarkTime());
                sbMark.append(",");
                sbMark.append(m.getMarkDb());
                sbMark.append(",");
                sbMark.append(",");
                sbMark.append(",");
                sbMark.append(m.getMarkDbMaxOrMin());
                sbMark.append(";");
            } else {
                sbMark.append(m.getMarkTime());
                sbMark.append(",");
                sbMark.append(m.getMarkDb());
                sbMark.append(",");
                sbMark.append(m.getMarkNotes().replace(',', '\uFF0C').replace(';', '\uFF1B'));
                sbMark.append(",");
                sbMark.append(",");
                sbMark.append(m.getMarkDbMaxOrMin());
                sbMark.append(";");
            }
        }
        // The entire History is serialized, so unsaved in-memory changes to other fields are
        // written too.
        history.setMark(sbMark.toString());
        HistoryModel historyModel = new HistoryModel();
        historyModel.setHistoryJson(new Gson().toJson(history));
        HistoryDatabase.getInstance(getApplicationContext()).updateHistory(recordId, historyModel);
        // Every save queues an automatic backup of this record.
        BackupRepository.Companion.getInstance(getApplication()).queueAutoBackup(this, recordId);
    }

    /**
     * Plain variant for a file without decibel samples: the seek bar only seeks the player, and
     * the waveform and mark button are hidden.
     */
    private void resetPlaybackControls() {
        updateTimeLabelWidth(durationMs >= 3600000);
        playStartTimeView.setText(FormatHelper.formatTime(0));
        playDurationView.setText(" / " + DateUtils.formatDuration(duration));
        updateSeekBarColors();
        updatePlayButton();
        playSeekBar.setMax(durationMs);
        playSeekBar.setProgress(0);
        // No waveform, mark or dB updates here, since those views are hidden and dbList is empty.
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int second = progress / 1000;
                if (lastSecond == 0) {
                    playStartTimeView.setText(FormatHelper.formatTime(second));
                    lastSecond = second;
                } else if (Math.abs(second - lastSecond) >= 1) {
                    playStartTimeView.setText(FormatHelper.formatTime(second));
                    lastSecond = second;
                }
                if (fromUser) {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                    }
                    currentPosition = progress;
                }
                positionMs = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (progressAnimator != null) {
                    progressAnimator.pause();
                }
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (currentPosition < durationMs) {
                    startPlayback();
                } else {
                    playState = 0;
                    updatePlayButton();
                    lastSecond = 0;
                    currentPosition = 0;
                }
            }
        });

        // Shows the playback panel but hides the waveform and the mark button.
        if (recordPlayLayout.getVisibility() == View.GONE) {
            recordPlayLayout.setVisibility(View.VISIBLE);
        }
        if (playDrawView.getVisibility() == View.VISIBLE) {
            playDrawView.setVisibility(View.GONE);
        }
        if (markButton.getVisibility() == View.VISIBLE) {
            markButton.setVisibility(View.GONE);
        }
    }

    private void showRemarkDialog() {
        new NameDialog(this, this, isLightTheme,
                false, true, getString(R.string.remark), remark, getString(R.string.remark_empty), getString(R.string.ok), new NameDialog.NameCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String remarkText) {
                // Confirming updates the view, the field and history, persists, queues a backup
                // and reports success.
                remarkView.setText(remarkText);
                remark = remarkText;
                history.setRemark(remarkText);
                HistoryModel historyModel = new HistoryModel();
                historyModel.setHistoryJson(new Gson().toJson(history));
                HistoryDatabase.getInstance(getApplicationContext()).updateHistory(recordId, historyModel);
                BackupRepository.Companion.getInstance(RecordDetailActivity.this.getApplication()).queueAutoBackup(RecordDetailActivity.this, recordId);
                Toast.makeText(RecordDetailActivity.this, getString(R.string.save_successfully), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // Sets RESULT_OK with an empty intent for whichever activity started this one.
                setResult(RESULT_OK, intent);
            }
        }).show();
    }

    private void showRenameDialog() {
        new NameDialog(this, this, isLightTheme,
                true, false, getString(R.string.rename), title, getString(R.string.name_empty), getString(R.string.ok), new NameDialog.NameCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String titleText) {
                // A name containing characters RecordFiles rejects shows save_error and changes
                // nothing.
                if (!RecordFiles.hasIllegalChar(titleText)) {
                    titleView.setText(titleText);
                    title = titleText;
                    // The file is renamed only when the record has an audio path.
                    if (path != null) {
                        String newPath = RecordFiles.renameFile(RecordDetailActivity.this, path, titleText);
                        // The path changes only when the rename returns a non-empty path.
                        if (!TextUtils.isEmpty(newPath)) {
                            path = newPath;
                            history.setPath(path);
                        }
                    }
                    history.setTitle(titleText);
                    HistoryModel historyModel = new HistoryModel();
                    historyModel.setHistoryJson(new Gson().toJson(history));
                    HistoryDatabase.getInstance(getApplicationContext()).updateHistory(recordId, historyModel);
                    BackupRepository.Companion.getInstance(RecordDetailActivity.this.getApplication()).queueAutoBackup(RecordDetailActivity.this, recordId);
                    Toast.makeText(RecordDetailActivity.this, getString(R.string.save_successfully), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                } else {
                    Toast.makeText(RecordDetailActivity.this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                }
            }
        }).show();
    }

    private void sortMarks() {
        // Sorted in place, so the adapter and mark view holding this list see the new order.
        Collections.sort(markList, (first, second) -> compareMarkTime(first, second));
    }

    private void startProgressAnimation() {
        // The old animator's listeners are removed before cancelling so it writes no more
        // positions.
        if (progressAnimator != null) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
        // At 4000 of 10000 ms this animates 4000 to 10000 linearly over 6000 ms, keeping the value
        // equal to the expected play position; it needs a prepared player.
        progressAnimator = ValueAnimator.ofInt(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        progressAnimator.setDuration(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition());
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(this::onAnimationUpdate);
        progressAnimator.start();
    }

    /**
     * Applies one palette: values to detailTextColor, labels to describeTextColor, edit icons to
     * iconTint, plus the seek bar drawables.
     */
    private void applyTheme(int layoutBgRes, int detailTextColor, int describeTextColor, int iconTint, Drawable seekbarProgress, Drawable seekbarThumb) {
        contentLayout.setBackgroundResource(layoutBgRes);
        titleView.setTextColor(detailTextColor);
        minView.setTextColor(detailTextColor);
        avgView.setTextColor(detailTextColor);
        maxView.setTextColor(detailTextColor);
        startTimeView.setTextColor(detailTextColor);
        durationView.setTextColor(detailTextColor);
        decibelView.setTextColor(detailTextColor);
        remarkView.setTextColor(detailTextColor);
        minDesView.setTextColor(describeTextColor);
        avgDesView.setTextColor(describeTextColor);
        maxDesView.setTextColor(describeTextColor);
        startTimeDesView.setTextColor(describeTextColor);
        durationDesView.setTextColor(describeTextColor);
        decibelDesView.setTextColor(describeTextColor);
        remarkDesView.setTextColor(describeTextColor);
        ImageTint.setTintedImage(this, R.drawable.ic_record_rename, editTitleView, iconTint);
        ImageTint.setTintedImage(this, R.drawable.ic_history_edit2, remarkEditView, iconTint);
        playSeekBar.setProgressDrawable(seekbarProgress);
        playSeekBar.setThumb(seekbarThumb);
    }

    private void applyMarkListTheme() {
        // Called at most once per screen, guarded by markListShown.
        if (isLightTheme) {
            markListLayout.setBackgroundResource(R.drawable.dialog_warning_method_white_bg);
            markListTitleView.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
        } else {
            markListLayout.setBackgroundResource(R.drawable.record_detail_content_dark_bg);
            markListTitleView.setTextColor(getResources().getColor(R.color.theme_04_describe_text));
        }
    }

    private void setupMarkAdapter() {
        // Each call builds a fresh layout manager and adapter; the adapter starts with markList
        // itself, and later changes go through setMarks.
        LinearLayoutManager llm = new LinearLayoutManager(RecordDetailActivity.this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        markRecyclerView.setLayoutManager(llm);
        markAdapter = new MarkAdapter(RecordDetailActivity.this, isLightTheme, true, markList, new MarkAdapter.MarkListener() {
            @Override
            public void onMarkClick(MarkModel mark) {
                // Taps are ignored when the playback panel is hidden.
                if (recordPlayLayout.getVisibility() != View.VISIBLE) return;
                int markTime = mark.getMarkTime();
                // A mark at 14 seeks to 1400 ms.
                currentPosition = markTime * 100L;
                if (currentPosition < durationMs) {
                    // When paused, the seek bar moves because resume seeks to its progress; when
                    // stopped or playing, startPlayback builds a new player at currentPosition, so
                    // a tap while playing restarts from the mark.
                    if (playState == 2) {
                        playSeekBar.setProgress((int) currentPosition);
                    }
                    startPlayback();
                } else {
                    // A mark at or past the end stops playback and shows the end position instead
                    // of playing.
                    if (playState == 1) {
                        stopPlayback();
                    }
                    updatePlayButton();
                    playState = 0;
                    lastSecond = 0;
                    currentPosition = 0;
                    playSeekBar.setProgress(durationMs);
                    soundRecordView.setDefaultScaleValue(durationMs / 10);
                }
            }

            @Override
            public void onMarkEdit(MarkModel markModel, int index) {
                // Edits the list entry at index, the same position the adapter updates afterwards.
                editMark(markList.get(index), index);
            }
        });
        markRecyclerView.setAdapter(markAdapter);
    }

    private void updateMenuIcons() {
        Drawable shareIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_history_share, null);
        Drawable backupIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sidebar_cloud_backup, null);
        // Share and backup icons are tinted black for the light theme and white for the dark one.
        if (isLightTheme) {
            shareItem.setIcon(DrawableTint.tintDrawable(shareIcon, getResources().getColor(R.color.black)));
            backupItem.setIcon(DrawableTint.tintDrawable(backupIcon, getResources().getColor(R.color.black)));
        } else {
            shareItem.setIcon(DrawableTint.tintDrawable(shareIcon, getResources().getColor(R.color.white)));
            backupItem.setIcon(DrawableTint.tintDrawable(backupIcon, getResources().getColor(R.color.white)));
        }
    }

    private void updatePlayButton() {
        // The pause icon shows only while playing; stopped and paused both show play.
        if (playState == 1) {
            if (isLightTheme) {
                ImageTint.setTintedImage(this, R.drawable.ic_record_detail_pause, playButton, getResources().getColor(R.color.theme_02_default_text));
            } else {
                ImageTint.setTintedImage(this, R.drawable.ic_record_detail_pause, playButton, getResources().getColor(R.color.white));
            }
        } else {
            if (isLightTheme) {
                ImageTint.setTintedImage(this, R.drawable.ic_record_detail_play, playButton, getResources().getColor(R.color.theme_02_default_text));
            } else {
                ImageTint.setTintedImage(this, R.drawable.ic_record_detail_play, playButton, getResources().getColor(R.color.white));
            }
        }
    }

    private void updateSeekBarColors() {
        // Colors the playback panel background and the two time labels; the seek bar's own
        // drawables come from applyTheme.
        if (isLightTheme) {
            recordPlayLayout.setBackgroundResource(R.drawable.dialog_warning_method_white_bg);
            playStartTimeView.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
            playDurationView.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
        } else {
            recordPlayLayout.setBackgroundResource(R.drawable.record_detail_content_dark_bg);
            playStartTimeView.setTextColor(getResources().getColor(R.color.theme_04_describe_text));
            playDurationView.setTextColor(getResources().getColor(R.color.theme_04_describe_text));
        }
    }

    public void startPlayback() {
        if (playState == 2) {
            // Resume starts the player and seeks to the seek bar progress, which drags, scrolls or
            // mark taps may have moved while paused; the animator restarts from the player's
            // position.
            mediaPlayer.start();
            mediaPlayer.seekTo(playSeekBar.getProgress());
            startProgressAnimation();
        } else {
            // Any old player, playing, completed or parked at the end, is released and focus given
            // back before a new one is built.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                AudioFocusManager.abandonFocus(this);
            }
            try {
                // Focus is requested before the player starts. On any setup failure the new player
                // is released, focus given back and the method returns with playState unchanged,
                // so the button keeps its old icon.
                AudioFocusManager.requestFocus(this);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                // The seek bar moves to currentPosition first so the seek reads that value.
                playSeekBar.setProgress((int) currentPosition);
                mediaPlayer.seekTo(playSeekBar.getProgress());
                mediaPlayer.start();
                startProgressAnimation();
                // Completion resets the state and button without releasing the player.
                mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
            } catch (NullPointerException | IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                AudioFocusManager.abandonFocus(this);
                return;
            }
        }
        // Reached only after a successful start or resume.
        playState = 1;
        updatePlayButton();
        // The focus listener is registered after playback starts, so focus changes pause it.
        AudioFocusManager.setFocusListener(this);
    }

    public void stopPlayback() {
        // No-op without a player. Otherwise, also after completion, it releases the player and the
        // progress animator and gives focus back.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        if (progressAnimator != null) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        // The play button is not refreshed here; callers update it.
        playState = 0;
        AudioFocusManager.abandonFocus(this);
    }

    private void updateTimeLabelWidth(boolean hasHours) {
        // The label width is fixed to the sample text plus 2 dp, for "00:00" or "00:00:00", so it
        // does not follow the digits shown.
        String sampleText = hasHours ? "00:00:00" : "00:00";
        Paint paint = playStartTimeView.getPaint();
        Rect bounds = new Rect();
        paint.getTextBounds(sampleText, 0, sampleText.length(), bounds);
        int textWidth = (int) paint.measureText(sampleText);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playStartTimeView.getLayoutParams();
        params.width = textWidth + DeviceUtils.dpToPx(this, 2.0f);
    }

    public void pausePlayback() {
        // Without a player, or when not playing, nothing changes; only a playing player becomes
        // paused with its animator frozen.
        if (mediaPlayer == null) {
            return;
        }
        if (playState == 1) {
            mediaPlayer.pause();
            if (progressAnimator != null) {
                progressAnimator.pause();
            }
            playState = 2;
            updatePlayButton();
        }
    }

    private void loadBannerAd() {
        // useNativeAd is set even when no ad is shown; ads load only when the user is not ad-free
        // and SettingsProvider does not restrict them.
        useNativeAd = false;
        if (!AdFreeChecker.isAdFree(this) && !SettingsProvider.isRestricted()) {
            adContainer = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            adContainer.setLayoutParams(layoutParams);
            adFrame.addView(adContainer);
            AdsHelper.getInstance(getApplication()).showSimpleBannerAd(getApplicationContext(), adContainer);
        }
    }

    private void loadNativeAd() {
        // Same gate as the banner path; the native ad also registers adFrame with the activity
        // lifecycle.
        useNativeAd = true;
        if (!AdFreeChecker.isAdFree(this) && !SettingsProvider.isRestricted()) {
            adContainer = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            adContainer.setLayoutParams(layoutParams);
            adFrame.addView(adContainer);
            AdsHelper.getInstance(getApplication()).showBannerAd(this, adContainer);
            AdsUtils.registerLifecycle(getLifecycle(), adFrame);
        }
    }

    private void applyNavigationTheme() {
        // The back icon is tinted black or white, then the matching light or dark palette goes to
        // applyTheme.
        Drawable navIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_back, null);
        if (isLightTheme) {
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(navIcon, Color.BLACK));
        } else {
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(navIcon, Color.WHITE));
        }

        if (isLightTheme) {
            applyTheme(R.drawable.dialog_warning_method_white_bg,
                    getResources().getColor(R.color.theme_02_default_text),
                    getResources().getColor(R.color.theme_02_describe_text),
                    getResources().getColor(R.color.dark),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.theme_02_seekbar_progress_play, null),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.theme_02_thumb_play, null));
        } else {
            applyTheme(R.drawable.record_detail_content_dark_bg,
                    getResources().getColor(R.color.theme_04_default_text),
                    getResources().getColor(R.color.theme_04_describe_text),
                    getResources().getColor(R.color.white),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.theme_04_seekbar_progress_play, null),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.theme_04_thumb_play, null));
        }
    }

    private void applyWindowTheme() {
        // The light theme asks for dark status and navigation bar icons; the dark theme lays
        // content out under the system bars; both color the bars and the root background.
        if (isLightTheme) {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setTransparent(this);

            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

            decorView.setSystemUiVisibility(uiOptions);
            window.setStatusBarColor(getResources().getColor(R.color.light_background_content));

            setTheme(R.style.NoTitleTranslucentTheme);
            rootLayout.setBackgroundResource(R.color.light_background_content);
        } else {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setTransparent(this);

            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            window.setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            setTheme(R.style.AppThemeDark);
            rootLayout.setBackgroundResource(R.color.dark_background_content);
        }
    }

    private void setupToolbar() {
        // The toolbar becomes the action bar with its title hidden, since the title is shown in
        // its own view.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    // Each decibel sample covers 200 ms of playback
    private void updateCurrentDb() {
        // Nothing happens without samples; 4550 ms reads sample 22, a position past the last
        // sample reads the last one, and negative values show as 0 dB.
        if (!dbList.isEmpty()) {
            if (currentPosition / 200 < dbList.size()) {
                int currentDb = dbList.get((int) (currentPosition / 200)).getMarkDb();
                if (currentDb < 0) {
                    currentDb = 0;
                }
                currentDbView.setText(currentDb + "dB");
            } else {
                int currentDb = dbList.get(dbList.size() - 1).getMarkDb();
                if (currentDb < 0) {
                    currentDb = 0;
                }
                currentDbView.setText(currentDb + "dB");
            }
        }
    }
}
