/*
 * Turns raw values into display text: seconds into clock strings, decibel floats into one-decimal
 * text, and an integer level into one of eleven level strings set on a TextView.
 */
package app.storage;

import android.content.Context;
import android.widget.TextView;

import cn.fenvaro.tools.soundmeter.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public abstract class FormatHelper {

    /**
     * Accepts an Integer or a numeric String of seconds; any other type counts as 0 and gives
     * "00:00". Minutes and seconds are always two digits, and hours appear only when nonzero: 75
     * gives "01:15", and 3725 is 62 minutes and 5 seconds, so "01:02:05".
     */
    public static String formatTime(Object time) {
        int iSecs = 0;
        if (time instanceof Integer) {
            iSecs = (int) time;
        }
        if (time instanceof String) {
            // A String that is not an integer makes Integer.valueOf throw NumberFormatException.
            iSecs = Integer.valueOf((String) time);
        }

        NumberFormat f = new DecimalFormat("00");
        int iSec = iSecs % 60;
        int iMiu = iSecs / 60;

        String szSec = f.format(iSec);
        String szMiu = "00";
        if (iMiu > 0) {
            szMiu = f.format(iMiu % 60);
            int iHr = iMiu / 60;
            if (iHr > 0) {
                String szHr = f.format(iHr);
                return szHr + ":" + szMiu + ":" + szSec;
            } else {
                return szMiu + ":" + szSec;
            }
        } else {
            return szMiu + ":" + szSec;
        }
    }

    /**
     * Rounds to one decimal and keeps at least one integer digit, so 45.67 gives "45.7" and 0.04
     * gives "0.0".
     */
    public static String formatDecibel(float amp) {
        DecimalFormat df = new DecimalFormat("##0.0");
        return df.format(amp);
    }

    /**
     * Buckets are ten wide from 30 upward: 0 to 29 shows level_20, 57 shows level_50, and 120 or
     * more shows level_120.
     */
    public static void setLevelText(Context context, TextView textView, int amp) {
        if (amp >= 0 && amp < 30) {
            textView.setText(context.getResources().getString(R.string.level_20));
        } else if (amp < 40) {
            textView.setText(context.getResources().getString(R.string.level_30));
        } else if (amp < 50) {
            textView.setText(context.getResources().getString(R.string.level_40));
        } else if (amp < 60) {
            textView.setText(context.getResources().getString(R.string.level_50));
        } else if (amp < 70) {
            textView.setText(context.getResources().getString(R.string.level_60));
        } else if (amp < 80) {
            textView.setText(context.getResources().getString(R.string.level_70));
        } else if (amp < 90) {
            textView.setText(context.getResources().getString(R.string.level_80));
        } else if (amp < 100) {
            textView.setText(context.getResources().getString(R.string.level_90));
        } else if (amp < 110) {
            textView.setText(context.getResources().getString(R.string.level_100));
        } else if (amp < 120) {
            textView.setText(context.getResources().getString(R.string.level_110));
        } else {
            textView.setText(context.getResources().getString(R.string.level_120));
        }
    }
}
