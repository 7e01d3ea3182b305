/*
 * Builds a small progress dialog in code, with no layout file: a spinner and a message side by
 * side, padded by 20 dp, coloured for the light or dark theme. create() shows the dialog
 * immediately and returns it, so the caller keeps the reference it needs to dismiss it.
 */
package cn.fenvaro.tools.soundmeter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** A spinner with a message, shown while work runs; the caller dismisses it. */
public class DialogLoading extends Dialog {

    private DialogLoading(Context context, boolean isLight, String message) {
        super(context, isLight ? android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar
                : android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        // Converts 20 dp to pixels for the current density, for example 40 px at density 2.0. The
        // result pads the row and separates the text from the spinner.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(isLight ? Color.BLACK : Color.WHITE);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
    }

    /** Builds the dialog and shows it at once. */
    public static DialogLoading create(WeakReference<Context> contextRef, boolean isLight, String message,
                                       boolean cancelable, boolean canceledOnTouchOutside) {
        // The referent is read once here, so the context must still be alive when create is
        // called.
        DialogLoading dialog = new DialogLoading(contextRef.get(), isLight, message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        return dialog;
    }
}
