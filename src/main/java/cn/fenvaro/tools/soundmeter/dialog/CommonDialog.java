package cn.fenvaro.tools.soundmeter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.fenvaro.tools.soundmeter.R;

/**
 * A title, a message, a cancel button and a confirm button, in the light or the dark theme. The
 * listener hears which button was pressed; the dialog closes either way.
 */
public class CommonDialog extends AlertDialog {

    public interface ConfirmCallback {
        void onCancel();

        void onConfirm();
    }

    /** cancelable: whether Back and a touch outside close the dialog as well as its buttons. */
    public CommonDialog(Context context, boolean isLight, boolean cancelable, String title, String message,
                        String confirmText, ConfirmCallback callback) {
        super(context, isLight ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Dialog_Alert);
        setTitle(title);
        setMessage(message);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                (dialog, which) -> callback.onCancel());
        setButton(DialogInterface.BUTTON_POSITIVE, confirmText,
                (dialog, which) -> callback.onConfirm());
    }
}
