/*
 * Runs a four-page onboarding pager that shows a guide image per page, a matching title, a row of
 * four position dots, and a next button that becomes a start button on the last page. onCreate
 * lays the window out edge to edge, pads the root for system bars, binds the views, then
 * setupPager fills the adapter and listens for page changes to update dots, text and ad
 * visibility. Next and back move one page at a time; leaving from the last page (or backing out
 * from the first) opens MainActivity and finishes. The banner ad exists only outside restricted
 * mode and is released in onDestroy.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.viewpager.widget.ViewPager;

import app.history.GuidePagerAdapter;

import app.settings.SettingsProvider;

import cn.fenvaro.tools.soundmeter.R;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private TextView titleText;
    private ImageView dotOne;
    private ImageView dotTwo;
    private ImageView dotThree;
    private ImageView dotFour;
    private TextView nextButton;
    /**
     * Guide 页面资源
     * Raw list of drawable ids. Index order must match the page positions handled in
     * onPageSelected.
     **/
    private List guideImages = new ArrayList<>();
    private GuidePagerAdapter adapter;
    private FrameLayout adFrame;

    private void setupPager() {
        // adFrame is assigned only outside restricted mode, so every later use of it is guarded by
        // the same check to avoid touching a null frame.
        if (!SettingsProvider.isRestricted()) {
            adFrame = findViewById(R.id.fl_google_ad);
            AdsHelper.getInstance(getApplication()).showBannerAd(this, adFrame);
        }

        // Four images are added, which matches the four positions handled in onPageSelected and
        // onNextClicked.
        guideImages.add(R.drawable.img_guide_pg1);
        guideImages.add(R.drawable.img_guide_pg2);
        guideImages.add(R.drawable.img_guide_pg3);
        guideImages.add(R.drawable.img_guide_pg4);
        adapter = new GuidePagerAdapter(guideImages, this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // The first dot is selected by hand because onPageSelected is not called for the starting
        // page.
        dotOne.setSelected(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot stays selected: the new page's dot is set, then the first other
                // selected dot found is cleared. From page 2 to page 0, dotOne is set and the
                // chain reaches dotThree and clears it; clearing one is enough because only one
                // was selected before.
                if (position == 0) {
                    dotOne.setSelected(true);
                    if (dotTwo.isSelected()) {
                        dotTwo.setSelected(false);
                    } else if (dotThree.isSelected()) {
                        dotThree.setSelected(false);
                    } else if (dotFour.isSelected()) {
                        dotFour.setSelected(false);
                    }
                    titleText.setText(R.string.guide_pager_one);
                    nextButton.setText(R.string.next);

                    // The ad is visible on the first and last pages and hidden on the two middle
                    // pages.
                    if (!SettingsProvider.isRestricted()) {
                        adFrame.setVisibility(View.VISIBLE);
                    }

                } else if (position == 1) {
                    dotTwo.setSelected(true);
                    if (dotOne.isSelected()) {
                        dotOne.setSelected(false);
                    } else if (dotThree.isSelected()) {
                        dotThree.setSelected(false);
                    } else if (dotFour.isSelected()) {
                        dotFour.setSelected(false);
                    }
                    titleText.setText(R.string.guide_pager_two);
                    nextButton.setText(R.string.next);
                    if (!SettingsProvider.isRestricted()) {
                        adFrame.setVisibility(View.GONE);
                    }
                } else if (position == 2) {
                    dotThree.setSelected(true);
                    if (dotTwo.isSelected()) {
                        dotTwo.setSelected(false);
                    } else if (dotOne.isSelected()) {
                        dotOne.setSelected(false);
                    } else if (dotFour.isSelected()) {
                        dotFour.setSelected(false);
                    }
                    titleText.setText(R.string.guide_pager_three);
                    nextButton.setText(R.string.next);
                    if (!SettingsProvider.isRestricted()) {
                        adFrame.setVisibility(View.GONE);
                    }
                } else if (position == 3) {
                    dotFour.setSelected(true);
                    if (dotTwo.isSelected()) {
                        dotTwo.setSelected(false);
                    } else if (dotThree.isSelected()) {
                        dotThree.setSelected(false);
                    } else if (dotOne.isSelected()) {
                        dotOne.setSelected(false);
                    }
                    titleText.setText(R.string.guide_pager_four);
                    // Only the last page shows the start label, matching onNextClicked, which
                    // leaves the guide from that page.
                    nextButton.setText(R.string.guide_pager_start);
                    if (!SettingsProvider.isRestricted()) {
                        adFrame.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        nextButton.setOnClickListener(this::onNextClicked);
    }

    private void bindViews() {
        viewPager = findViewById(R.id.guide_page_vp);
        titleText = findViewById(R.id.guide_page_tv);
        dotOne = findViewById(R.id.guide_page_iv_one);
        dotTwo = findViewById(R.id.guide_page_iv_two);
        dotThree = findViewById(R.id.guide_page_iv_three);
        dotFour = findViewById(R.id.guide_page_iv_four);
        nextButton = findViewById(R.id.guide_page_tv_next);
    }

    private void onNextClicked(View view) {
        // Each click advances one page; on the last page it opens MainActivity instead.
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(2);
        } else if (viewPager.getCurrentItem() == 2) {
            viewPager.setCurrentItem(3);
        } else if (viewPager.getCurrentItem() == 3) {

            Intent intent = new Intent(GuidePageActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TOP starts MainActivity and removes activities above an existing
            // instance, and finish() removes the guide itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Applies the system bar insets as left, bottom and right margins but not top, so the content
     * can still draw under the status bar; the cast requires the view's layout params to support
     * margins.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.leftMargin = systemBarsInsets.left;
        mlp.bottomMargin = systemBarsInsets.bottom;
        mlp.rightMargin = systemBarsInsets.right;
        v.setLayoutParams(mlp);

        // Returning CONSUMED stops the insets from reaching child views, so they are not padded a
        // second time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onBackPressed() {
        // On the first or last page, back runs the default handling and then opens MainActivity;
        // on the middle pages it only steps back one page.
        if (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 3) {

            super.onBackPressed();
            Intent intent = new Intent(GuidePageActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
        } else if (viewPager.getCurrentItem() == 2) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // EdgeToEdge is enabled before super.onCreate so the window draws behind the system bars
        // from the start.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        if (getWindow() != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Passing 0 as the value with the light-status-bar mask clears that
                    // appearance, so the status bar icons are drawn light.
                    getWindow().getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    // Older releases get the same effect through layout flags and the compat
                    // insets controller; any failure in either branch is printed and setup
                    // continues.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    final WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                    insetsController.setAppearanceLightStatusBars(false);
                }
                getWindow().setNavigationBarColor(getColor(R.color.guide_bg_end));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.guide_page_root), (v, insets) -> applyWindowInsets(v, insets));
        // Views must be bound before setupPager, which uses the pager, dots, title and button.
        bindViews();
        setupPager();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adFrame != null) {
            // The guide always shows the full banner, so it is released with releaseBannerAd;
            // adFrame is non-null only when an ad was requested.
            AdsHelper.getInstance(getApplication()).releaseBannerAd(adFrame);
            adFrame.removeAllViews();
            adFrame = null;
        }
    }
}
