// Stand-in for the appnext ads SDK (not served): the banner sizes the banner rules choose from.
package com.appnext.banners;

public enum BannerSize {
    BANNER,
    LARGE_BANNER,
    MEDIUM_RECTANGLE
}
