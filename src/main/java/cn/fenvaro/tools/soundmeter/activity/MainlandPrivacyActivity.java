/*
 * Shows a privacy text page and colors it for the light or dark mode saved under the "isLight"
 * preference. onCreate sets the layout and binds every view before setupViews, because
 * applyThemeStyle and setupToolbar both use them. The light branch only colors the toolbar, the
 * system bars and the scroll background, while the dark branch also turns each text view white.
 * The toolbar's back arrow leads to onBackPressed.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import cn.fenvaro.tools.soundmeter.R;

import statusbar.StatusBarHelper;

import app.storage.DrawableTint;

public class MainlandPrivacyActivity extends BaseActivity {

    private Toolbar toolbar;
    private ScrollView scrollView;
    private TextView titleView;
    private TextView titleDesView;
    private TextView oneView;
    private TextView oneDesView;
    private TextView twoView;
    private TextView twoDesView;
    private TextView threeView;
    private TextView threeDesView;
    private TextView fourView;
    private TextView fourDesView;
    private TextView fiveView;
    private TextView fiveDesView;
    private TextView sixView;
    private TextView sixDesView;
    private TextView sevenView;
    private TextView sevenDesView;
    private TextView eightView;
    private TextView eightDesView;
    private TextView nineView;
    private TextView nineDesView;
    private TextView tenView;
    private TextView tenDesView;

    /**
     * Styling runs before the toolbar is installed as the action bar, and both steps need the
     * views bound in onCreate first.
     */
    private void setupViews(){
        applyThemeStyle();
        setupToolbar();
    }

    //绑定控件
    private void bindViews() {
        // Each field gets its view here, and applyThemeStyle uses all of them in dark mode, so the
        // layout must contain every one of these ids.
        toolbar = findViewById(R.id.toolbar);
        scrollView = findViewById(R.id.privacy_scrollv_contain);
        titleView = findViewById(R.id.tv_privacy_title);
        titleDesView = findViewById(R.id.tv_privacy_title_des);
        oneView = findViewById(R.id.tv_privacy_one);
        oneDesView = findViewById(R.id.tv_privacy_one_des);
        twoView = findViewById(R.id.tv_privacy_two);
        twoDesView = findViewById(R.id.tv_privacy_two_des);
        threeView = findViewById(R.id.tv_privacy_three);
        threeDesView = findViewById(R.id.tv_privacy_three_des);
        fourView = findViewById(R.id.tv_privacy_four);
        fourDesView = findViewById(R.id.tv_privacy_four_des);
        fiveView = findViewById(R.id.tv_privacy_five);
        fiveDesView = findViewById(R.id.tv_privacy_five_des);
        sixView = findViewById(R.id.tv_privacy_six);
        sixDesView = findViewById(R.id.tv_privacy_six_des);
        sevenView = findViewById(R.id.tv_privacy_seven);
        sevenDesView = findViewById(R.id.tv_privacy_seven_des);
        eightView = findViewById(R.id.tv_privacy_eight);
        eightDesView = findViewById(R.id.tv_privacy_eight_des);
        nineView = findViewById(R.id.tv_privacy_nine);
        nineDesView= findViewById(R.id.tv_privacy_nine_des);
        tenView = findViewById(R.id.tv_privacy_ten);
        tenDesView= findViewById(R.id.tv_privacy_ten_des);
    }

    //工具栏返回按钮的点击事件
    private void onBackClick(View view) {
        // Routes the toolbar's navigation click to the same back handling as the system back
        // button.
        onBackPressed();
    }

    //深浅色
    private void applyThemeStyle() {
        // Defaults to true, so the page is light until the preference is written.
        boolean isLight = preferences.getBoolean("isLight", true);
        if (isLight) {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.light_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            // Asks for dark status and navigation bar icons on the light background.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            // In this branch the text views keep their layout colors; only the toolbar title, the
            // back icon and the backgrounds change.
            toolbar.setTitleTextColor(Color.BLACK);

            Resources resources = getResources();
            // The back icon is tinted to match the title color: black here and white in the dark
            // branch.
            Drawable mutableDrawable = ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_nav_back, null); // 获取原始的图标资源

            toolbar.setNavigationIcon(
                    DrawableTint.tintDrawable(mutableDrawable, Color.BLACK)); // 设置着色
            toolbar.setBackgroundColor(resources.getColor(R.color.light_background_content));
            scrollView.setBackgroundResource(R.color.light_background_content);
            setTheme(R.style.NoTitleTranslucentTheme);


        } else {
            StatusBarHelper.setColor(this, Color.TRANSPARENT, null);
            // Unlike the light branch, this calls setDarkMode and sets no light-bar flags, so the
            // bar icons stay light.
            StatusBarHelper.setDarkMode(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            // Keeps the layout stable and lays it out as if the navigation bar were hidden.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.dark_background_content));


            Resources resources = getResources();
            Drawable mutableDrawable = ResourcesCompat.getDrawable(
                    resources, R.drawable.ic_nav_back, null); // 获取原始的图标资源

            toolbar.setNavigationIcon(
                    DrawableTint.tintDrawable(mutableDrawable, Color.WHITE)); // 设置着色

            scrollView.setBackgroundResource(R.color.dark_background_content);
            // Every heading and body view is set white here one by one; the light branch never
            // touches these views.
            titleView.setTextColor(Color.WHITE);
            titleDesView.setTextColor(Color.WHITE);
            oneView.setTextColor(Color.WHITE);
            oneDesView.setTextColor(Color.WHITE);
            twoView.setTextColor(Color.WHITE);
            twoDesView.setTextColor(Color.WHITE);
            threeView.setTextColor(Color.WHITE);
            threeDesView.setTextColor(Color.WHITE);
            fourView.setTextColor(Color.WHITE);
            fourDesView.setTextColor(Color.WHITE);
            fiveView.setTextColor(Color.WHITE);
            fiveDesView.setTextColor(Color.WHITE);
            sixView.setTextColor(Color.WHITE);
            sixDesView.setTextColor(Color.WHITE);
            sevenView.setTextColor(Color.WHITE);
            sevenDesView.setTextColor(Color.WHITE);
            eightView.setTextColor(Color.WHITE);
            eightDesView.setTextColor(Color.WHITE);
            nineView.setTextColor(Color.WHITE);
            nineDesView.setTextColor(Color.WHITE);
            tenView.setTextColor(Color.WHITE);
            tenDesView.setTextColor(Color.WHITE);
            setTheme(R.style.AppThemeDark);
        }
    }

    //设置工具栏
    private void setupToolbar() {
        // The toolbar becomes the support action bar, so getSupportActionBar is not null on the
        // next line; enabling home-as-up shows the navigation arrow.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackClick(view));
    }

    //生命周期函数
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainland_privacy);
        // bindViews must come before setupViews, which reads the bound fields.
        bindViews();
        setupViews();
    }
}
