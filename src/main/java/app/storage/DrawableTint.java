/*
 * Applies a tint color through DrawableCompat, which wraps the drawable so tinting works across
 * platform versions; callers must use the returned wrapper, not the original.
 */
package app.storage;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public abstract class DrawableTint {
    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
