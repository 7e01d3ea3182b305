/*
 * Helpers that open a target activity for a result under the shared requestCode. They pass search
 * text and a hasSelectedId flag as extras, then apply a slide-up entry animation with a silent
 * exit.
 */
package app.storage;

import android.app.Activity;
import android.content.Intent;

import cn.fenvaro.tools.soundmeter.R;

public abstract class ActivityLauncher {
    /**
     * Public and mutable. Both launch methods read it on each call, so changing it also changes
     * the code that results arrive under.
     */
    public static int requestCode = 123;

    public static void startActivityWithSelection(Activity activity, Class<?> target, int fileId, int[] position, String search) {
        Intent intent = new Intent(activity, target);
        intent.putExtra("id", fileId);
        intent.putExtra("jump_to_selected_item_position", position);
        intent.putExtra("hasSelectedId", true);
        intent.putExtra("search", search);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.from_bottom_to_top, R.anim.anim_silent);
    }

    public static void startActivityWithSearch(Activity activity, Class<?> target, String search) {
        Intent intent = new Intent(activity, target);
        intent.putExtra("hasSelectedId", false);
        intent.putExtra("search", search);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.from_bottom_to_top, R.anim.anim_silent);
    }
}
