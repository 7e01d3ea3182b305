/*
 * Tests banner rules built from BannerRules.Factory and picked out by key from the resulting
 * RuleRegistry. The listener records every AdHolder handed to it and always reports ready. One
 * test turns ad-free mode on through AdFreeChecker; reset turns it off after each test. The tests
 * check what the listener receives and which groups the rule keeps as pending.
 */
package app.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.widget.FrameLayout;

import ads.AdFreeChecker;
import app.adholder.AdHolder;
import app.ads.AdLoadingListener;
import app.adsmanager.AdsManager;
import app.rules.RuleRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every banner request is gated on ads being enabled; a removed group stops waiting for its banner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<AdHolder> handed = new ArrayList<>();
    private final AdLoadingListener listener = new AdLoadingListener() {
        @Override
        public void setAdHolder(AdHolder adHolder) {
            handed.add(adHolder);
        }

        @Override
        public boolean isReady() {
            return true;
        }
    };

    @After
    public void reset() {
        // setAdFree is called statically, so the flag outlives a test unless it is cleared here.
        AdFreeChecker.setAdFree(false);
    }

    private AdsManager rule(int key) {
        // Builds a fresh registry on each call.
        return ((RuleRegistry) BannerRules.Factory.newBuilder().build()).getRules().get(key);
    }

    @Test
    public void adFreeUserGetsNoRequestAndANullHolder() {
        AdFreeChecker.setAdFree(true);
        AdsManager rule = rule(200);
        rule.loadBanner(context, 7, new FrameLayout(context), "main", 0, -1, -2, listener);
        // When ad-free, the listener is called once at once with a null holder, and no group is
        // kept waiting.
        assertEquals(1, handed.size());
        assertEquals(null, handed.get(0));
        assertTrue(rule.getPendingGroups().isEmpty());
    }

    @Test
    public void withAdsOnTheGroupWaitsUntilRemoved() {
        AdsManager rule = rule(201);
        FrameLayout group = new FrameLayout(context);
        rule.loadBanner(context, 7, group, "main", 0, -1, -2, listener);
        // With ads on, the group stays pending and the listener has not been called yet.
        assertTrue(rule.getPendingGroups().contains(group));
        assertTrue(handed.isEmpty());
        rule.removeBanner(group);
        // removeBanner drops the group from the pending set.
        assertFalse(rule.getPendingGroups().contains(group));
    }
}
