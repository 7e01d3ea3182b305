/*
 * Groups Android permission names into arrays for external storage, media audio reading and audio
 * recording, so each group can be requested together.
 */
package app.storage;

import android.Manifest;

public abstract class PermissionLists {
    public static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] audioPermissions = new String[]{
            Manifest.permission.READ_MEDIA_AUDIO
    };
    public static final String[] recordPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO
    };
}
