/*
 * Shows a purchase offer page where Android N and later get the pro description and image and
 * older versions get the plain ones. The image height is set so the picture keeps its aspect ratio
 * at full screen width. The purchase card and the price row both open the same store page, and the
 * back image closes the screen. onResume checks for a recording in progress each time the page
 * returns to the front.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.fenvaro.tools.soundmeter.R;

import net.fenvaro.android.xmlparser.utils.StoreUtils;

import app.storage.DeviceUtils;
import app.storage.RecordingOccupiedHelper;

public class RemoveAdsActivity extends BaseActivity {

    private AppCompatImageView backImage;
    private AppCompatImageView adImage;
    private AppCompatTextView introText;
    private LinearLayout priceLayout;
    private CardView purchaseLayout;

    private void setupViews() {
        bindViews();
        setupContent();
    }

    private void bindViews() {
        backImage = findViewById(R.id.back_iv);
        adImage = findViewById(R.id.appCompatImageView);
        introText = findViewById(R.id.pro_tv_intro);
        priceLayout = findViewById(R.id.pro_ll_price);
        purchaseLayout = findViewById(R.id.purchase_layout);
    }

    private void setupContent() {
        // The version check here and the one in resizeAdImage must match, or the image would be
        // sized from a different bitmap than the one shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            introText.setText(R.string.pro_version_purchase_des_pro);
            adImage.setImageResource(R.drawable.ad_bg_pro);
        } else {
            introText.setText(R.string.pro_version_purchase_des);
            adImage.setImageResource(R.drawable.ad_bg);
        }
        resizeAdImage();
        backImage.setOnClickListener(this::onBackClick);
        purchaseLayout.setOnClickListener(this::onPurchaseClick);
        priceLayout.setOnClickListener(this::onPriceClick);
    }

    // 按屏幕宽度和图片宽高比设置广告图高度
    private void resizeAdImage() {
        // The drawable is decoded again only to read its pixel size.
        Bitmap adBackground;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            adBackground = BitmapFactory.decodeResource(getResources(), R.drawable.ad_bg_pro);
        } else {
            adBackground = BitmapFactory.decodeResource(getResources(), R.drawable.ad_bg);
        }
        int screenWidth = DeviceUtils.getScreenWidth(this);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adImage.getLayoutParams();
        // Multiplies before dividing so integer division truncates only once; example: a screen
        // 1080 wide and a 720 by 480 bitmap give 1080 * 480 / 720 = 720.
        layoutParams.height = screenWidth * adBackground.getHeight() / adBackground.getWidth();
        adImage.setLayoutParams(layoutParams);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Both click handlers pass the same package name and tag, so the card and the price row lead
     * to the same store page.
     */
    private void onPurchaseClick(View view) {
        StoreUtils.openAppPage(
                this,
                "com.example.noisedetector.pro",
                "SoundMeter1");
    }

    private void onPriceClick(View view) {
        StoreUtils.openAppPage(
                this,
                "com.example.noisedetector.pro",
                "SoundMeter1");
    }

    //生命周期回调
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //判断是否有正在录音
        RecordingOccupiedHelper.checkOccupiedRecording(this);
    }
}
