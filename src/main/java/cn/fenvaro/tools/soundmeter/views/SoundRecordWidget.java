/*
 * Builds the widget layout from two static values, the state and the last dB text. Each update
 * method changes one of them and then pushes a fresh RemoteViews to every widget id of the calling
 * subclass. onUpdate, called by the system, builds the same views for the ids it is given, so
 * newly placed widgets show the current state. Tapping the root opens the app's launch activity.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import cn.fenvaro.tools.soundmeter.R;

/**
 * Home-screen widget showing the recorder's state (0 idle, 1 recording, 2 paused) and its last dB
 * text. Both widgets show the same recorder, so the state is kept once for all of them; every
 * change is pushed to each placed widget of the subclass.
 */
abstract class SoundRecordWidget extends AppWidgetProvider {
    /**
     * Static, so the values last only as long as the process; in a new process they start again as
     * 0 and empty.
     */
    private static int state;
    private static String value = "";

    public void updateState(Context context, int state) {
        SoundRecordWidget.state = state;
        push(context);
    }

    /**
     * A null value is stored as empty, which buildViews shows as the app name.
     */
    public void updateValue(Context context, String value) {
        SoundRecordWidget.value = value == null ? "" : value;
        push(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        manager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    private void push(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        // getClass() is the concrete subclass, so each provider updates only its own placed
        // widgets.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
        if (ids != null && ids.length > 0) {
            manager.updateAppWidget(ids, buildViews(context));
        }
    }

    RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sound_record);
        // The app name replaces the reading when idle or when no value is set; for example, state
        // 1 with an empty value still shows the name.
        if (state == 0 || value.isEmpty()) {
            views.setTextViewText(R.id.widget_tv_db, context.getString(R.string.app_name));
        } else {
            views.setTextViewText(R.id.widget_tv_db, value + " " + context.getString(R.string.db));
        }
        int stateText;
        int stateColor;
        if (state == 1) {
            stateText = R.string.label_widget_recording;
            stateColor = R.color.widget_circular_recording;
        } else if (state == 2) {
            stateText = R.string.label_widget_paused;
            stateColor = R.color.widget_circular_pause_recording;
        } else {
            stateText = R.string.label_widget_hint;
            stateColor = R.color.widget_one_text;
        }
        views.setTextViewText(R.id.widget_tv_state, context.getString(stateText));
        views.setTextColor(R.id.widget_tv_state, ContextCompat.getColor(context, stateColor));
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            // Request code 0 and the same launch intent on every build give an equivalent
            // immutable PendingIntent each time.
            views.setOnClickPendingIntent(R.id.widget_root,
                    PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return views;
    }
}
