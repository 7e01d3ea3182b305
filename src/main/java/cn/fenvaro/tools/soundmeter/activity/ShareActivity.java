/*
 * Shows one saved sound-level recording, decoded from JSON in the history database, and lets the
 * user share it as an image. onCreate binds views, then setupActivity reads the light/dark
 * preference, picks a banner style, themes the window and fills the stats, remark, mark list and,
 * for short non-mp3 recordings, a waveform decoded on a background thread. Almost every coloring
 * method branches on the shared isLight flag, so it must be loaded before views are themed.
 * Tapping share renders the content card and a separately inflated footer, stacks them with
 * mergeBitmaps, writes a WebP via saveBitmap and offers it through a send chooser.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.history.ShareMarkAdapter;
import app.settings.SettingsProvider;
import app.storage.DateUtils;
import app.storage.DrawableTint;
import app.storage.FormatHelper;
import app.storage.ImageTint;
import app.storage.RateLimiter;
import app.storage.RecordingOccupiedHelper;
import utils.SoundFile;

import statusbar.StatusBarHelper;
import database.HistoryDatabase;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.MarkModel;
import cn.fenvaro.tools.soundmeter.views.MaxHeightRecyclerView;
import cn.fenvaro.tools.soundmeter.views.ShareAudioThumbnailView;

import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.google.gson.Gson;

import ads.AdFreeChecker;
import promotion.PromotionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenvaro.android.xmlparser.utils.AdsUtils;
import net.fenvaro.android.xmlparser.utils.GiftUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

public class ShareActivity extends AppCompatActivity implements MenuItem.OnMenuItemClickListener {
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; the decoder thread uses it to hand the SoundFile back to the thumbnail view.
     */
    private Handler handler = new Handler();
    private Toolbar toolbar;
    private MenuItem shareMenuItem;

    // ---------- 内容区 ----------
    private LinearLayout contentLayout, adView, rootLayout;
    private TextView titleText;
    private TextView minDesText, minText;
    private TextView avgDesText, avgText;
    private TextView maxDesText, maxText;
    private TextView startTimeDesText, startTimeText;
    private TextView durationDesText, durationText;
    private TextView decibelDesText, decibelText;
    private LinearLayout remarkLayout;
    private TextView remarkDesText, remarkText;

    private TextView qrCodeDesText;
    private ImageView googlePlayIcon;
    private View qrDivider;

    // ---------- 音频缩略图区 ----------
    private ConstraintLayout thumbnailLayout;
    private ImageView coordinateAxisImage;
    private ShareAudioThumbnailView audioThumbnailView;

    // ---------- 标记列表模块 ----------
    private LinearLayout markListLayout;
    private TextView markListText;
    private View markDivider;
    private ImageView markListShowIcon;
    private MaxHeightRecyclerView markRecyclerView;
    private ShareMarkAdapter markAdapter;
    /**
     * Filled once by parseMarks; whether it is empty decides if the collapsed-list cropping in
     * sharing applies at all.
     */
    private final List<MarkModel> markList = new ArrayList<>();

    // ---------- 数据与状态 ----------
    private History history;
    /**
     * Database key taken from the "id" intent extra, 0 when the extra is absent.
     */
    private int recordId;
    private File audioFile;
    /**
     * Read from the "isLight" preference (default true); chooses between each light and dark color
     * or drawable pair.
     */
    private boolean isLight;
    /**
     * Starts true to match the expanded icon set in applyMarkListTheme; when false, sharing hides
     * the whole mark list block from the image.
     */
    private boolean markListExpanded = true;
    /**
     * Set true before decoding and cleared when the loading dialog is cancelled; the progress
     * listener returns it, and the decoder thread checks it afterwards to choose between showing
     * the waveform and finishing.
     */
    private boolean loading;
    private DialogLoading loadingDialog;
    private SoundFile mSoundFile;
    /**
     * Assigned in loadThemePreference, so it is null until setupActivity runs.
     */
    public SharedPreferences preferences;

    private GiftSwitchView giftView;
    /**
     * Records which banner path created adView so onDestroy calls the matching release method.
     */
    private boolean showLifecycleAd = false;
    public FrameLayout adContainer;

    public static void deleteDirectoryByPath(String path) {
        deleteRecursively(new File(path));
    }

    /**
     * Returns without doing anything for null, missing or non-directory input, so a plain file
     * passed here is not removed.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists() || !file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        // Files go first and subdirectories are emptied recursively, because File.delete only
        // removes a directory once it is empty; the directory itself is deleted last.
        for (File child : files) {
            if (child.isFile()) {
                child.delete();
            } else if (child.isDirectory()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Needs contentLayout already laid out, since its current width and height size both bitmaps;
     * it is only reached from the share menu, after the screen has been drawn. The footer is
     * themed here because its views only exist in this freshly inflated layout.
     */
    private Bitmap createShareBitmap() {
        View view = View.inflate(this, R.layout.recording_data_layout, null);
        qrCodeDesText = view.findViewById(R.id.recording_data_tv_qr_code_des);
        googlePlayIcon = view.findViewById(R.id.recording_data_iv_google_play);
        qrDivider = view.findViewById(R.id.recording_data_v_divider);

        // Fills the merged canvas before either bitmap is drawn, so transparent parts of both show
        // the theme background.
        Paint paint = new Paint();
        if (isLight) {
            applyQrCodeTheme(getResources().getColor(R.color.theme_02_describe_text), R.drawable.ic_google_play,
                    R.color.light_divider);
            paint.setColor(getResources().getColor(R.color.white));
        } else {
            applyQrCodeTheme(getResources().getColor(R.color.theme_04_describe_text), R.drawable.ic_google_play_white,
                    R.color.dark_divider);
            paint.setColor(getResources().getColor(R.color.record_detail_content_dark_bg));
        }

        // The footer is measured to exactly this width, so with bigger=true mergeBitmaps normally
        // finds equal widths and scales nothing.
        int contentWidth = contentLayout.getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                view.getMeasuredHeight());
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap qrBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(qrBitmap));

        // onMenuItemClick hides the collapsed mark list just before this call, but the height from
        // the last layout pass still includes it; subtracting it crops that band off, e.g. 1200 px
        // content with a 300 px list gives a 900 px bitmap.
        int contentHeight = contentLayout.getHeight();
        if (!markList.isEmpty() && !markListExpanded) {
            contentHeight -= markListLayout.getHeight();
        }
        Bitmap contentBitmap = Bitmap.createBitmap(contentWidth, contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(contentBitmap);
        contentLayout.draw(canvas);

        return mergeBitmaps(contentBitmap, qrBitmap, true, paint);
    }

    /**
     * Assumes findById returns a row for recordId and that views and isLight are already set,
     * since parseMarks themes the list.
     */
    private void loadHistory() {
        recordId = getIntent().getIntExtra("id", 0);
        history = new Gson().fromJson(
                HistoryDatabase.getInstance(this).findById(recordId).getHistoryJson(),
                History.class
        );

        titleText.setText(history.getTitle());
        minText.setText(FormatHelper.formatDecibel(history.getMinValue()));
        avgText.setText(FormatHelper.formatDecibel(history.getAvgValue()));
        maxText.setText(FormatHelper.formatDecibel(history.getMaxValue()));
        startTimeText.setText(DateUtils.formatDate(history.getStartTime()));
        durationText.setText(DateUtils.formatDuration(history.getDuration()));
        decibelText.setText(history.getStatu());

        // An empty remark hides the whole remark row, label included, instead of showing a blank
        // value.
        if (!TextUtils.isEmpty(history.getRemark())) {
            remarkText.setText(history.getRemark());
        } else {
            remarkLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(history.getMark())) {
            parseMarks(history.getMark());
        }

        // The waveform is loaded only when a path exists, the duration is at most 3,600,000 ms
        // (one hour) and the path does not contain ".mp3"; otherwise the thumbnail layout stays as
        // the layout declares it.
        if (history.getPath() != null && history.getDuration() <= 3600000L && !history.getPath().contains(".mp3")) {
            updateCoordinateAxis();
            loadSoundFileAsync();
        }
    }


    /**
     * Order matters: the theme preference must be read before the window, history views and
     * toolbar are themed, and setupToolbar must run before applyToolbarTheme sets the navigation
     * icon.
     */
    private void setupActivity() {
        rootLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        loadThemePreference();
        // Alternates banner styles between openings: a stored 0 shows the simple banner and stores
        // 1; a stored 1 shows the lifecycle banner and resets to 0.
        int count = preferences.getInt("show_banner_number", 0);
        if (count == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            showLifecycleAd();
        } else {
            preferences.edit().putInt("show_banner_number", count + 1).apply();
            showSimpleAd();
        }
        applyWindowTheme();
        loadHistory();
        setupToolbar();
        applyToolbarTheme();
    }


    private void loadThemePreference() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isLight = preferences.getBoolean("isLight", true);
    }

    /**
     * Must run after setContentView and before setupActivity, which writes to all of these fields.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.share_ll_root);
        toolbar = findViewById(R.id.share_toolbar);

        contentLayout = findViewById(R.id.share_ll_content);
        titleText = findViewById(R.id.share_tv_title);

        minDesText = findViewById(R.id.share_tv_min_des);
        minText = findViewById(R.id.share_tv_min);
        avgDesText = findViewById(R.id.share_tv_avg_des);
        avgText = findViewById(R.id.share_tv_avg);
        maxDesText = findViewById(R.id.share_tv_max_des);
        maxText = findViewById(R.id.share_tv_max);

        startTimeDesText = findViewById(R.id.share_tv_start_time_des);
        startTimeText = findViewById(R.id.share_tv_start_time);
        durationDesText = findViewById(R.id.share_tv_duration_des);
        durationText = findViewById(R.id.share_tv_duration);
        decibelDesText = findViewById(R.id.share_tv_decibel_description_des);
        decibelText = findViewById(R.id.share_tv_decibel_description);

        remarkLayout = findViewById(R.id.share_ll_remark);
        remarkDesText = findViewById(R.id.share_tv_remark_des);
        remarkText = findViewById(R.id.share_tv_remark);

        thumbnailLayout = findViewById(R.id.share_cl_audio_thumbnail);
        coordinateAxisImage = findViewById(R.id.share_iv_coordinate_axis);
        audioThumbnailView = findViewById(R.id.share_audio_thumbnail_view);

        markListLayout = findViewById(R.id.share_ll_mark_list);
        markDivider = findViewById(R.id.share_v_mark_divider);
        markListText = findViewById(R.id.share_tv_mark_list);
        markListShowIcon = findViewById(R.id.share_iv_mark_list_show);
        markRecyclerView = findViewById(R.id.share_recycle_view_mark_list);

        adContainer = findViewById(R.id.fl_google_ad);
    }

    private void onLoadingCancel(DialogInterface dialog) {
        loading = false;
    }

    /**
     * Ignores the progress fraction; decoding is told to continue exactly while the dialog has not
     * been cancelled.
     */
    private boolean shouldContinueLoading(double progress) {
        return loading;
    }

    /**
     * Only the RecyclerView is hidden or shown; the header row with its toggle icon stays visible
     * so the list can be reopened.
     */
    private void toggleMarkList(View v) {
        markListExpanded = !markListExpanded;
        if (markListExpanded) {
            if (markRecyclerView.getVisibility() == View.GONE) {
                markRecyclerView.setVisibility(View.VISIBLE);
            }
        } else if (markRecyclerView.getVisibility() == View.VISIBLE) {
            markRecyclerView.setVisibility(View.GONE);
        }
        updateMarkToggleIcon(markListExpanded);
    }


    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * On a null result or an exception the dialog is dismissed and the thumbnail layout is left as
     * it was. After a successful decode the layout is shown on the UI thread, then the view gets
     * the file only if loading is still true.
     */
    private void loadSoundFileAsync() {
        if (history.getPath() == null) return;

        audioFile = new File(history.getPath());
        loading = true;

        loadingDialog = DialogLoading.create(
                new WeakReference<>(ShareActivity.this),
                isLight,
                getString(net.fenvaro.promotionsdk.R.string.fenvaro_loading),
                false,
                false
        );
        loadingDialog.setOnCancelListener(dialog -> onLoadingCancel(dialog));

        SoundFile.ProgressListener mProgressListener =
                fractionComplete -> shouldContinueLoading(fractionComplete);

        // Decoding runs off the main thread; views are touched only through runOnUiThread and
        // handler.post.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The listener is called with the fraction done and returns the loading flag
                    // on each call.
                    mSoundFile = SoundFile.create(audioFile.getAbsolutePath(), mProgressListener);
                    if (mSoundFile == null) {
                        loadingDialog.dismiss();
                        return;
                    }
                } catch (final Exception e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }

                loadingDialog.dismiss();

                runOnUiThread(this::showThumbnailLayout);

                // loading is false only if the dialog was cancelled during decoding, in which case
                // the activity finishes with RESULT_CANCELED.
                if (loading) {
                    handler.post(this::setSoundFileToThumbnail);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            private void showThumbnailLayout() {
                thumbnailLayout.setVisibility(View.VISIBLE);
            }

            private void setSoundFileToThumbnail() {
                audioThumbnailView.setSoundFile(mSoundFile);
            }
        }.start();
    }


    /**
     * Marks are ';'-separated entries of ','-separated fields: time and dB are ints, field 2 is an
     * optional note, field 3 is not read, field 4 is an int set only when there are five fields.
     * Example "1500,72,door;3000,80,,0,1" gives two marks; the second has no note and
     * setMarkDbMaxOrMin(1). Non-numeric time or dB, or fewer than two fields, throws and is not
     * caught here.
     */
    private void parseMarks(String markString) {
        String[] mark = markString.split(";");
        for (String m : mark) {
            String[] ms = m.split(",");
            MarkModel markModel = new MarkModel();
            markModel.setMarkTime(Integer.parseInt(ms[0]));
            markModel.setMarkDb(Integer.parseInt(ms[1]));

            if (ms.length == 3) {
                if (!TextUtils.isEmpty(ms[2]))
                    markModel.setMarkNotes(ms[2]);
            } else if (ms.length == 4) {
                if (!TextUtils.isEmpty(ms[2])) markModel.setMarkNotes(ms[2]);
            } else if (ms.length == 5) {
                if (!TextUtils.isEmpty(ms[2])) markModel.setMarkNotes(ms[2]);
                if (!TextUtils.isEmpty(ms[4]))
                    markModel.setMarkDbMaxOrMin(Integer.parseInt(ms[4]));
            }
            markList.add(markModel);
        }
        // The list UI, adapter and toggle listener are wired only when at least one mark was
        // parsed, so the toggle icon is live only in that case.
        if (!markList.isEmpty()) {
            applyMarkListTheme();
            markListLayout.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            markRecyclerView.setLayoutManager(linearLayoutManager);
            markAdapter = new ShareMarkAdapter(this, markList, isLight);
            markRecyclerView.setAdapter(markAdapter);
            markListShowIcon.setOnClickListener(this::toggleMarkList);
        }
    }

    /**
     * Sets the axis background drawn behind the waveform thumbnail, matching the theme.
     */
    private void updateCoordinateAxis() {
        if (isLight) {
            //Light
            coordinateAxisImage.setImageResource(R.drawable.theme02_bg_table_share);
        } else {
            coordinateAxisImage.setImageResource(R.drawable.theme03_bg_table_share);
        }
    }

    /**
     * Values share textColor and their labels share describeColor, giving two tones on the card
     * background.
     */
    private void applyTextColors(int bgRes, int textColor, int describeColor) {
        contentLayout.setBackgroundResource(bgRes);
        titleText.setTextColor(textColor);
        minText.setTextColor(textColor);
        avgText.setTextColor(textColor);
        maxText.setTextColor(textColor);
        startTimeText.setTextColor(textColor);
        durationText.setTextColor(textColor);
        decibelText.setTextColor(textColor);
        remarkText.setTextColor(textColor);

        minDesText.setTextColor(describeColor);
        avgDesText.setTextColor(describeColor);
        maxDesText.setTextColor(describeColor);
        startTimeDesText.setTextColor(describeColor);
        durationDesText.setTextColor(describeColor);
        decibelDesText.setTextColor(describeColor);
        remarkDesText.setTextColor(describeColor);
    }

    /**
     * Resets the toggle icon to the expanded state, matching markListExpanded's initial true.
     */
    private void applyMarkListTheme() {
        if (isLight) {
            markDivider.setBackgroundColor(
                    getResources().getColor(R.color.item_history_dividing_line_white));
            markListText.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
        } else {
            markDivider.setBackgroundColor(
                    getResources().getColor(R.color.item_history_dividing_line_dark));
            markListText.setTextColor(getResources().getColor(R.color.theme_04_describe_text));
        }
        updateMarkToggleIcon(true);
    }


    /**
     * Needs shareMenuItem, so it can only run from onCreateOptionsMenu after the item has been
     * looked up.
     */
    private void applyShareIconTheme() {
        Drawable shareIcon = ResourcesCompat.getDrawable(
                getResources(), R.drawable.ic_nav_share, null);

        if (isLight) {
            shareMenuItem.setIcon(DrawableTint.tintDrawable(
                    shareIcon, getResources().getColor(R.color.dark)));
        } else {
            shareMenuItem.setIcon(DrawableTint.tintDrawable(
                    shareIcon, getResources().getColor(R.color.white)));
        }
    }


    /**
     * Also colors the content card, so the card and toolbar are always themed together.
     */
    private void applyToolbarTheme() {
        Drawable navDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_back, null);
        if (isLight) {
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(navDrawable, Color.BLACK));
            toolbar.setTitleTextColor(Color.BLACK);
        } else {
            toolbar.setNavigationIcon(DrawableTint.tintDrawable(navDrawable, Color.WHITE));
            toolbar.setTitleTextColor(Color.WHITE);
        }

        if (isLight) {
            applyTextColors(
                    R.drawable.dialog_warning_method_white_bg,
                    getResources().getColor(R.color.theme_02_default_text),
                    getResources().getColor(R.color.theme_02_describe_text)
            );
        } else {
            applyTextColors(
                    R.drawable.record_detail_content_dark_bg,
                    getResources().getColor(R.color.theme_04_default_text),
                    getResources().getColor(R.color.theme_04_describe_text)
            );
        }
    }

    /**
     * Works on the footer views assigned in createShareBitmap, so it must be called after those
     * fields are set there.
     */
    private void applyQrCodeTheme(int descColor, int googlePlayRes, int dividerRes) {
        qrCodeDesText.setTextColor(descColor);
        googlePlayIcon.setImageResource(googlePlayRes);
        qrDivider.setBackgroundResource(dividerRes);
    }

    /**
     * The UI visibility flags are distinct single bits, so adding them equals OR-ing them; light
     * mode asks for dark system-bar icons, dark mode keeps the default light icons and lays
     * content out stably.
     */
    private void applyWindowTheme() {
        if (isLight) {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setTransparent(this);

            Window window = getWindow();
            window.setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN +
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR +
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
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
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN +
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION +
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            setTheme(R.style.AppThemeDark);

            rootLayout.setBackgroundResource(R.color.dark_background_content);
        }
    }

    /**
     * The navigation arrow behaves like the back key.
     */
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }


    /**
     * Passes hd=false, which takes the quality-100 branch in saveBitmap. A null path or a missing
     * file shows the failure toast; the chooser is started only when some activity can handle the
     * image send intent.
     */
    private void shareScreenshot() {
        String screenshotUrl = saveBitmap(createShareBitmap(), Boolean.FALSE);
        if (screenshotUrl == null) {
            Toast.makeText(ShareActivity.this, getString(R.string.sharing_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        File screenshotFile = new File(screenshotUrl);
        if (!screenshotFile.exists()) {
            Toast.makeText(ShareActivity.this, getString(R.string.sharing_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(screenshotFile));
        shareIntent.setType("image/*");
        Intent share = Intent.createChooser(shareIntent, getString(R.string.share));
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(share);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every API level except O (26), where no orientation is requested.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Content must be set before bindViews looks up views and before setupActivity themes
        // them.
        setContentView(R.layout.activity_share);

        bindViews();
        setupActivity();
    }

    /**
     * The flag is set before the ad-free check so onDestroy still knows the chosen style; when ads
     * are off, adView stays null and nothing is added.
     */
    private void showLifecycleAd() {
        showLifecycleAd = true;
        if (AdFreeChecker.isAdFree(this) || SettingsProvider.isRestricted()) {
            return;
        }
        adView = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(params);
        adContainer.addView(adView);
        AdsHelper.getInstance(getApplication()).showBannerAd(this, adView);
        // Registers the container with the activity lifecycle only on this path; showSimpleAd does
        // not.
        AdsUtils.registerLifecycle(getLifecycle(), adContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        MenuItem item = menu.findItem(R.id.share_menu_gift);
        shareMenuItem = menu.findItem(R.id.share_menu_data);
        // The gift item is shown only when gifts are enabled and not hidden; otherwise it is
        // hidden and giftView stays null.
        if (GiftUtils.isGiftEnabled(this)
                && !PromotionHelper.isGiftHidden()) {
            item.setVisible(true);
            LayoutInflater inflater = LayoutInflater.from(this);
            View giftLayout = inflater.inflate(net.fenvaro.promotionsdk.R.layout.layout_toolbar_gift_item, null);
            giftView = giftLayout.findViewById(net.fenvaro.promotionsdk.R.id.iv_gift_cover);
            PromotionHelper.setupGiftMenuItem(this, item, giftView);
        } else {
            item.setVisible(false);
        }
        applyShareIconTheme();
        // The activity itself handles clicks, which routes them to onMenuItemClick.
        shareMenuItem.setOnMenuItemClickListener(this);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so returning to this screen repeats the check.
        RecordingOccupiedHelper.checkOccupiedRecording(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the gift view only if onCreateOptionsMenu created it.
        if (giftView != null) {
            giftView.release();
            giftView = null;
        }
        // The banner is released through the method matching how it was shown, chosen by
        // showLifecycleAd.
        if (adView != null) {
            if (showLifecycleAd) {
                AdsHelper.getInstance(getApplication()).releaseBannerAd(adView);
            } else {
                AdsHelper.getInstance(getApplication()).releaseSimpleBannerAd(adView);
            }
            adView.removeAllViews();
            adView = null;
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

    /**
     * From API 24 a content URI is built with the authority packageName + ".fileprovider", which
     * must match a FileProvider declared for the app; older versions use a plain file URI.
     */
    public Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    file);
        } else {
            return Uri.fromFile(file);
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The share action runs only when this check returns false; otherwise the click is
        // consumed and nothing happens.
        if (!RateLimiter.isWithinDefaultInterval()) {
            if (item.getItemId() == R.id.share_menu_data) {
                // A collapsed list is hidden for the capture and restored afterwards, so the
                // on-screen layout is unchanged once sharing returns.
                if (!markList.isEmpty() && !markListExpanded) {
                    markListLayout.setVisibility(View.GONE);
                }
                shareScreenshot();
                if (!markList.isEmpty() && !markListExpanded && markListLayout.getVisibility() == View.GONE) {
                    markListLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // Always reports the click as handled, whether or not it shared.
        return true;
    }

    /**
     * The eye icon reflects the given state, tinted black on light and white on dark backgrounds.
     */
    private void updateMarkToggleIcon(boolean expanded) {
        if (isLight) {
            ImageTint.setTintedImage(this, expanded
                    ? R.drawable.ic_share_ic_visible
                    : R.drawable.ic_share_ic_invisible, markListShowIcon, getResources().getColor(R.color.black));
        } else {
            ImageTint.setTintedImage(this, expanded
                    ? R.drawable.ic_share_ic_visible
                    : R.drawable.ic_share_ic_invisible, markListShowIcon, getResources().getColor(R.color.white));
        }
    }

    /**
     * Bitmap Merge *
     */
    public Bitmap mergeBitmaps(Bitmap b1, Bitmap b2, boolean bigger, Paint paint) {
        // Returns null when either bitmap is null or recycled. Only the narrower one is scaled to
        // w, keeping its aspect ratio, and then b2 is drawn under b1 at full width. Example: b1
        // 1080x1500, b2 720x200, bigger=true gives w=1080; b2 becomes 1080x300 (200/720 × 1080)
        // and the result is 1080x1800.
        if (b1 == null || b1.isRecycled() || b2 == null || b2.isRecycled()) {
            return null;
        }

        int w;
        if (bigger) {
            w = Math.max(b1.getWidth(), b2.getWidth());
        } else {
            w = Math.min(b1.getWidth(), b2.getWidth());
        }

        // With either max or min, at least one bitmap already has width w, so scaling at most one
        // of them is enough.
        if (b1.getWidth() != w) {
            float times = b1.getHeight() * 1.0f / b1.getWidth();
            int h = (int) (w * times);
            b1 = Bitmap.createScaledBitmap(b1, w, h, false);
        } else if (b2.getWidth() != w) {
            float times = b2.getHeight() * 1.0f / b2.getWidth();
            int h = (int) (w * times);
            b2 = Bitmap.createScaledBitmap(b2, w, h, false);
        }

        int h = b1.getHeight() + b2.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        canvas.drawRect(new Rect(0, 0, w, h), paint);

        Rect rectSrc1 = new Rect(0, 0, b1.getWidth(), b1.getHeight());
        Rect rectSrc2 = new Rect(0, 0, b2.getWidth(), b2.getHeight());
        Rect rectDest1 = new Rect(0, 0, w, b1.getHeight());
        Rect rectDest2 = new Rect(0, b1.getHeight(), w, b1.getHeight() + b2.getHeight());

        canvas.drawBitmap(b1, rectSrc1, rectDest1, null);
        canvas.drawBitmap(b2, rectSrc2, rectDest2, null);
        return result;
    }

    /**
     * 保存图片
     */
    public String saveBitmap(Bitmap bit, Boolean hd) {
        // Returns the written file's path, or null when the external pictures directory is
        // unavailable or any step throws.
        try {
            if (this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) == null) {
                return null;
            }
            String path = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "SoundMeter" + File.separator;
            File file = new File(path);
            // The whole SoundMeter folder is wiped before each save, so only the newest share
            // image remains on disk.
            if (file.exists()) {
                deleteDirectoryByPath(file.getAbsolutePath());
                file = new File(path);
            }
            file.mkdir();
            // A .nomedia file asks media scanners to skip this folder, so share images do not show
            // up in galleries.
            File nomedia = new File(path + "/.nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            long current = System.currentTimeMillis();
            // Names files by local time to the second, e.g. "20240101_120000.webp"; clashes cannot
            // build up because the folder is emptied first.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String fileName = simpleDateFormat.format(new Date(current)) + ".webp";
            String filePath = file.getAbsolutePath() + File.separator + fileName;
            file = new File(filePath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // hd=true encodes at quality 80 and hd=false at 100.
                if (hd) {
                    bit.compress(Bitmap.CompressFormat.WEBP, 80, fos);
                } else {
                    bit.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                }
                fos.flush();
            }
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same wrapper setup as showLifecycleAd, but it uses the simple banner with the application
     * context and no lifecycle registration; the flag is cleared so onDestroy uses the simple
     * release.
     */
    public void showSimpleAd() {
        showLifecycleAd = false;
        if (AdFreeChecker.isAdFree(this) || SettingsProvider.isRestricted()) {
            return;
        }
        adView = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(params);
        adContainer.addView(adView);
        AdsHelper.getInstance(getApplication()).showSimpleBannerAd(getApplicationContext(), adView);
    }
}
