/*
 * Checks that the two home-screen widget providers render the recorder's state and level into
 * placed widgets, using Robolectric's app-widget shadow. State 1 reads "Recording", 2 reads
 * "Paused", and a value such as "72" appears as "72 dB". State 0 with an empty value falls back to
 * the app name and the hint string.
 */
package cn.fenvaro.tools.soundmeter.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.fenvaro.tools.soundmeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home-screen widgets follow the recorder's state and level as the service reports them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoundRecordWidgetsTest {

    private static String text(View widget, int id) {
        // Assumes the view under id is a TextView; any other type throws ClassCastException.
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetsShowRecordingPausedAndIdle() {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each call inflates the layout for that provider and returns the new widget's id.
        int one = shadowOf(manager).createWidget(SoundRecordWidgetOne.class, R.layout.widget_sound_record);
        int two = shadowOf(manager).createWidget(SoundRecordWidgetTwo.class, R.layout.widget_sound_record);

        SoundRecordWidgetOne.getInstance().updateState(context, 1);
        SoundRecordWidgetOne.getInstance().updateValue(context, "72");
        // The view is fetched again after the updates so it shows the latest remote views.
        View widgetOne = shadowOf(manager).getViewFor(one);
        assertEquals("72 dB", text(widgetOne, R.id.widget_tv_db));
        assertEquals("Recording", text(widgetOne, R.id.widget_tv_state));

        SoundRecordWidgetTwo.getInstance().updateState(context, 2);
        assertEquals("Paused", text(shadowOf(manager).getViewFor(two), R.id.widget_tv_state));
        // The level was set only through WidgetOne, yet widget two shows it after WidgetTwo's
        // state update.
        assertEquals("72 dB", text(shadowOf(manager).getViewFor(two), R.id.widget_tv_db));

        SoundRecordWidgetOne.getInstance().updateState(context, 0);
        SoundRecordWidgetOne.getInstance().updateValue(context, "");
        // Fetched again because the reference taken earlier holds the views from before this
        // update.
        widgetOne = shadowOf(manager).getViewFor(one);
        assertEquals(context.getString(R.string.app_name), text(widgetOne, R.id.widget_tv_db));
        assertEquals(context.getString(R.string.label_widget_hint), text(widgetOne, R.id.widget_tv_state));
    }
}
