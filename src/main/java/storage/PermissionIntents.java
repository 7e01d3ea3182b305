package storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Intents that take the user to where a denied permission can be granted. */
public abstract class PermissionIntents {

    /** This app's details page in system settings, or null when nothing on the device opens it. */
    public static Intent getPermissionSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /** The system settings home, for when the app's own page can't be opened. */
    public static Intent getDefaultSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_SETTINGS);
    }
}
