/*
 * Wires an EditText to a clear button and, optionally, to a target TextView whose enabled state
 * and colors follow whether the field holds non-blank text. The bind methods set the initial
 * visibility, attach a click listener that empties the field, and add a TextWatcher. On every edit
 * that watcher keeps the clear button in step, and for bindClearButton the target as well. The
 * keyboard helpers focus the field and show or hide the soft input through InputMethodManager.
 */
package app.storage;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvaro.tools.soundmeter.R;

public abstract class InputFieldHelper {

    /**
     * With useFixedTargetState true, targetView stays enabled whatever the text is. Otherwise it is
     * disabled while the trimmed text is empty.
     */
    public static void bindClearButton(final Context context, boolean lightTheme, final EditText editText, final View clearView, final TextView targetView, boolean useFixedTargetState) {
        // The initial check uses the untrimmed text, while the watcher trims it. So a field that
        // starts with only spaces shows the clear button, and the target keeps whatever state it
        // already had.
        if (TextUtils.isEmpty(editText.getText().toString())) {
            clearView.setVisibility(View.GONE);
            applyEnabledStyle(context, false, lightTheme, editText, targetView);
        } else {
            clearView.setVisibility(View.VISIBLE);
        }

        clearView.setOnClickListener(v -> clearInputOnClick(editText, v));

        // This must come after the empty check: when the field starts empty, it re-enables the
        // view that the empty check above just disabled.
        if (useFixedTargetState) {
            applyEnabledStyle(context, true, lightTheme, editText, targetView);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is blank after trimming hides the clear button; with
                // useFixedTargetState false, it also disables and dims the target.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    clearView.setVisibility(View.GONE);
                    if (!useFixedTargetState) {
                        applyEnabledStyle(context, false, lightTheme, editText, targetView);
                    }
                } else {
                    // The target is enabled only when the clear button changes from hidden to
                    // visible, so later edits while it is already visible leave the target as it
                    // is.
                    if (clearView.getVisibility() == View.GONE) {
                        clearView.setVisibility(View.VISIBLE);
                        if (!useFixedTargetState) {
                            applyEnabledStyle(context, true, lightTheme, editText, targetView);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same clear-button handling as bindClearButton, with no target view to enable or disable.
     */
    public static void bindClearButtonSimple(final EditText editText, final View clearView) {
        if (TextUtils.isEmpty(editText.getText().toString())) {
            clearView.setVisibility(View.GONE);
        } else {
            clearView.setVisibility(View.VISIBLE);
        }

        clearView.setOnClickListener(v -> clearInputOnClick(editText, v));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    clearView.setVisibility(View.GONE);
                } else {
                    if (clearView.getVisibility() == View.GONE) {
                        clearView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public static void focusAndShowKeyboard(EditText editText, Context context) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Focus is requested first; the keyboard request is posted to run 100 ms later on the
        // field's message queue.
        editText.postDelayed(() -> showKeyboard(context, editText), 100);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static void clearInputOnClick(EditText editText, View v) {
        // The text watcher runs synchronously here and hides the clear button (and, for
        // bindClearButton, disables the target view).
        editText.setText("");
        // Leaves focus in the emptied field so typing can resume at once.
        editText.requestFocusFromTouch();
    }

    private static void showKeyboard(Context context, EditText targetView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, in which case no keyboard is shown.
        if (imm != null) {
            imm.showSoftInput(targetView, 0);
        }
    }

    /**
     * Acts only when the target's enabled state actually changes, so repeated calls with the same
     * value do nothing. Enabling sets the target text to dark on a light theme and to white
     * otherwise.
     */
    private static void applyEnabledStyle(Context context, boolean enabled, boolean lightTheme, EditText editText, TextView targetView) {
        if (enabled) {
            if (!targetView.isEnabled()) {
                targetView.setEnabled(true);
                if (lightTheme) {
                    targetView.setTextColor(context.getResources().getColor(R.color.dark));
                } else {
                    targetView.setTextColor(context.getResources().getColor(R.color.white));
                }
            }
            return;
        }

        // Only the disabling path touches the editText hint color; it also sets the target text to
        // transparent or translucent white, depending on the theme.
        if (targetView.isEnabled()) {
            targetView.setEnabled(false);
            if (lightTheme) {
                editText.setHintTextColor(context.getResources().getColor(R.color.dark_des_text_color));
                targetView.setTextColor(context.getResources().getColor(R.color.transparent));
            } else {
                editText.setHintTextColor(context.getResources().getColor(R.color.light_des_text_color));
                targetView.setTextColor(context.getResources().getColor(R.color.translucent_white));
            }
        }
    }
}
