/*
 * Edits the watermark display options in a themed dialog. The constructor captures the nine
 * current values. onCreate inflates the layout, sizes the window, colours the texts for the theme
 * and loads those values into check boxes and two radio groups. On OK, onClick reads each control
 * back, turns each radio selection into its format index through indexOf and passes all nine
 * values to the listener; any click then dismisses. The captured fields never change, so they hold
 * only the starting state.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.storage.DeviceUtils;
import cn.fenvaro.tools.soundmeter.R;

/**
 * Chooses what the camera watermark shows. The nine values are the ones WaterMarkView.configure
 * takes, in its order: current level, avg/min/max, duration, date, date format (0 yy/MM/dd,
 * 1 MM/dd/yy, 2 dd/MM/yy), time, time format (0 24-hour, 1 12-hour), location, graph. OK hands
 * them to the listener; Cancel and Back change nothing.
 */
public class WaterMarkShowSettingDialog extends AlertDialog implements View.OnClickListener {

    public interface Listener {
        void onSettingsChanged(boolean showCurrentDb, boolean showAvgMinMax, boolean showDuration,
                               boolean showDate, int dateFormat, boolean showTime, int timeFormat,
                               boolean showLocation, boolean showGraph);
    }

    /**
     * Radio ids in format-index order: a button's position in this array is the format value read
     * in and reported back, so reordering the array changes what 0, 1 and 2 mean.
     */
    private static final int[] DATE_FORMAT_IDS = {R.id.dialog_water_mark_setting_rb_date_ymd,
            R.id.dialog_water_mark_setting_rb_date_mdy, R.id.dialog_water_mark_setting_rb_date_dmy};
    /**
     * Index 0 is the 24-hour button and index 1 the 12-hour button, matching timeFormat.
     */
    private static final int[] TIME_FORMAT_IDS = {R.id.dialog_water_mark_setting_rb_time_24,
            R.id.dialog_water_mark_setting_rb_time_12};

    private final Context context;
    private final boolean lightTheme;
    /**
     * These are starting values only; the live choice is in the controls below and is read from
     * them when OK is pressed.
     */
    private final boolean showCurrentDb;
    private final boolean showAvgMinMax;
    private final boolean showDuration;
    private final boolean showDate;
    private final int dateFormat;
    private final boolean showTime;
    private final int timeFormat;
    private final boolean showLocation;
    private final boolean showGraph;
    private final Listener listener;

    /**
     * Bound in onCreate and read in onClick, so a click relies on onCreate having run.
     */
    private CheckBox currentDbBox;
    private CheckBox avgMinMaxBox;
    private CheckBox durationBox;
    private CheckBox dateBox;
    private RadioGroup dateFormatGroup;
    private CheckBox timeBox;
    private RadioGroup timeFormatGroup;
    private CheckBox locationBox;
    private CheckBox graphBox;

    public WaterMarkShowSettingDialog(Context context, boolean lightTheme, boolean showCurrentDb,
                                      boolean showAvgMinMax, boolean showDuration, boolean showDate,
                                      int dateFormat, boolean showTime, int timeFormat,
                                      boolean showLocation, boolean showGraph, Listener listener) {
        super(context);
        this.context = context;
        this.lightTheme = lightTheme;
        this.showCurrentDb = showCurrentDb;
        this.showAvgMinMax = showAvgMinMax;
        this.showDuration = showDuration;
        this.showDate = showDate;
        this.dateFormat = dateFormat;
        this.showTime = showTime;
        this.timeFormat = timeFormat;
        this.showLocation = showLocation;
        this.showGraph = showGraph;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_water_mark_show_setting);
        Window window = getWindow();
        // Clearing the window background leaves the layout's own drawable as the visible frame.
        // The width becomes 86% of the screen width, for example 928 px on a 1080 px screen (928.8
        // truncated).
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = (int) (DeviceUtils.getScreenWidth(context) * 0.86);
        window.setAttributes(attributes);

        LinearLayout rootLayout = findViewById(R.id.dialog_water_mark_setting_ll_root);
        TextView titleText = findViewById(R.id.dialog_water_mark_setting_tv_title);
        TextView cancelText = findViewById(R.id.dialog_water_mark_setting_tv_cancel);
        TextView okText = findViewById(R.id.dialog_water_mark_setting_tv_ok);
        currentDbBox = findViewById(R.id.dialog_water_mark_setting_cb_current_db);
        avgMinMaxBox = findViewById(R.id.dialog_water_mark_setting_cb_avg_min_max);
        durationBox = findViewById(R.id.dialog_water_mark_setting_cb_duration);
        dateBox = findViewById(R.id.dialog_water_mark_setting_cb_date);
        dateFormatGroup = findViewById(R.id.dialog_water_mark_setting_rg_date_format);
        timeBox = findViewById(R.id.dialog_water_mark_setting_cb_time);
        timeFormatGroup = findViewById(R.id.dialog_water_mark_setting_rg_time_format);
        locationBox = findViewById(R.id.dialog_water_mark_setting_cb_location);
        graphBox = findViewById(R.id.dialog_water_mark_setting_cb_graph);

        // The title follows the theme's plain text colour, while cancel and OK each take their own
        // theme-specific colour.
        int textColor = context.getResources().getColor(lightTheme ? R.color.dark : R.color.white);
        rootLayout.setBackgroundResource(lightTheme ? R.drawable.dialog_warning_method_white_bg : R.drawable.dialog_warning_method_dark_bg);
        titleText.setTextColor(textColor);
        cancelText.setTextColor(context.getResources().getColor(lightTheme ? R.color.dialog_theme_02_context_text : R.color.dialog_theme_04_context_text));
        okText.setTextColor(context.getResources().getColor(lightTheme ? R.color.record_delete_theme_02_selected : R.color.record_delete_theme_04_selected));

        currentDbBox.setChecked(showCurrentDb);
        avgMinMaxBox.setChecked(showAvgMinMax);
        durationBox.setChecked(showDuration);
        dateBox.setChecked(showDate);
        // Any format value beyond the listed ones reads as the last one, as the view does.
        dateFormatGroup.check(DATE_FORMAT_IDS[Math.max(0, Math.min(dateFormat, DATE_FORMAT_IDS.length - 1))]);
        timeBox.setChecked(showTime);
        // Any timeFormat other than 0 selects the 12-hour button; for example 1, 2 and -1 all map
        // to index 1.
        timeFormatGroup.check(TIME_FORMAT_IDS[timeFormat == 0 ? 0 : 1]);
        locationBox.setChecked(showLocation);
        graphBox.setChecked(showGraph);

        // Both texts share this object as their listener, and onClick tells them apart by view id.
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only OK reports; cancel falls straight through to dismiss without a callback.
        if (v.getId() == R.id.dialog_water_mark_setting_tv_ok) {
            listener.onSettingsChanged(currentDbBox.isChecked(), avgMinMaxBox.isChecked(),
                    durationBox.isChecked(), dateBox.isChecked(),
                    indexOf(DATE_FORMAT_IDS, dateFormatGroup.getCheckedRadioButtonId()),
                    timeBox.isChecked(),
                    indexOf(TIME_FORMAT_IDS, timeFormatGroup.getCheckedRadioButtonId()),
                    locationBox.isChecked(), graphBox.isChecked());
        }
        dismiss();
    }

    /**
     * Does a linear search and returns the position of id, or 0 when the id is absent. For
     * example, a group with nothing checked returns -1 from getCheckedRadioButtonId, which maps to
     * format 0.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }
}
