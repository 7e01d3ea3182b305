// Stand-in for the maker's promotion SDK (promoted-apps list, gift toolbar icon, consent, exit
// handling). No list is fetched, so the gift icon stays hidden; consent goes on at once as
// updated; a back press finishes the activity.
package promotion;

import android.app.Activity;
import android.app.Application;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import consent.ConsentCallback;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

public final class PromotionHelper {
    private static final ArrayList<Object> promotions = new ArrayList<>();
    private static PromotionCallback callback;

    private PromotionHelper() {
    }

    /** Nothing is fetched here; the list stays as updateList last left it. */
    public static void loadToolAppList(Activity activity, String path) {
    }

    public static void setPromotionListener(Activity activity, PromotionCallback promotionCallback) {
        callback = promotionCallback;
    }

    public static void updateList(ArrayList list) {
        promotions.clear();
        if (list != null) {
            promotions.addAll(list);
        }
    }

    public static boolean isGiftHidden() {
        return promotions.isEmpty();
    }

    /** Shows the gift icon in the menu item while there are promoted apps, else hides the item. */
    public static void setupGiftMenuItem(Activity activity, MenuItem item, GiftSwitchView giftView) {
        if (isGiftHidden() || giftView == null) {
            item.setVisible(false);
            return;
        }
        View root = giftView.getRootView();
        if (root.getParent() == null) {
            item.setActionView(root);
        }
    }

    public static void attachGift(Activity activity, GiftSwitchView giftView) {
        if (giftView != null) {
            giftView.setVisibility(isGiftHidden() ? View.GONE : View.VISIBLE);
        }
    }

    /** No consent form here: the consent information counts as updated at once. */
    public static void requestConsent(Activity activity, ConsentCallback consentCallback) {
        consentCallback.onConsentInfoUpdateSuccess();
    }

    /** No exit offer here: the activity finishes. */
    public static void handleBackPress(Activity activity) {
        activity.finish();
    }

    public static boolean needsRefresh() {
        return false;
    }

    public static void refresh(Activity activity) {
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode) {
    }

    public static void release(Application application) {
        callback = null;
    }
}
