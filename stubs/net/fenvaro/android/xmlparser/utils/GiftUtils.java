// Stand-in for the maker's SDK gift check: the gift icon is offered only while the promotion
// stand-in holds promoted apps.
package net.fenvaro.android.xmlparser.utils;

import android.content.Context;

import promotion.PromotionHelper;

public final class GiftUtils {
    private GiftUtils() {
    }

    public static boolean isGiftEnabled(Context context) {
        return !PromotionHelper.isGiftHidden();
    }
}
