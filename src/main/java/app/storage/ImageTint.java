/*
 * Loads a drawable resource without a theme, tints it through DrawableTint and sets the tinted
 * wrapper on the given ImageView.
 */
package app.storage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

public abstract class ImageTint {
    public static void setTintedImage(Context context, int drawableId, ImageView imageView, int color) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
        drawable = DrawableTint.tintDrawable(drawable, color);
        imageView.setImageDrawable(drawable);
    }
}
