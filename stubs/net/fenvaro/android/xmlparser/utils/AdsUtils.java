// Stand-in for the maker's SDK ad-lifecycle helper: the ad container is emptied when the owner
// is destroyed.
package net.fenvaro.android.xmlparser.utils;

import android.view.ViewGroup;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class AdsUtils {
    private AdsUtils() {
    }

    public static void registerLifecycle(Lifecycle lifecycle, ViewGroup adContainer) {
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                adContainer.removeAllViews();
                lifecycle.removeObserver(this);
            }
        });
    }
}
