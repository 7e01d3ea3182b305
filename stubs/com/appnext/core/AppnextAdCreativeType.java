// Stand-in for the appnext ads SDK (not served): the creative type handed to onAdLoaded.
package com.appnext.core;

public class AppnextAdCreativeType {
}
