/*
 * Draws the fixed frame behind a level chart: a solid time axis, dashed grid lines, decibel labels
 * from 0 to 120 on the left, and unit captions for decibels and seconds. onSizeChanged derives
 * every coordinate from the view size, onDraw only reads them, and setIsLight supplies the
 * colours.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.storage.DeviceUtils;
import cn.fenvaro.tools.soundmeter.R;

public class CoordinateAxisView extends View {

    private final Paint textPaint = new Paint();
    private final Paint outerAxisPaint;
    private final Paint gridPaint;// 方格绘画笔.
    private float plotLeft;// 左坐标.
    private float plotRight; // 右坐标.

    private float plotTop;// 顶坐标.
    /**
     * plotHeight runs from plotTop to xAxisY (0.2/5 h + 4/5 h = 4.2/5 h), so its quarters line up
     * with the labels.
     */
    private float plotHeight;//刻度高度
    private float xAxisY; // 纵坐标0.

    private float labelRight;//说明文字右坐标
    private float textMargin;//文字与坐标轴的边距
    private float labelGap; //标签与轴的间距

    public CoordinateAxisView(Context context) {
        this(context, null);
    }

    public CoordinateAxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DeviceUtils.dpToPx(context, 12f));
        outerAxisPaint = new Paint();
        outerAxisPaint.setAntiAlias(true);//抗齿线
        outerAxisPaint.setStrokeWidth(DeviceUtils.dpToPx(context, 1f));
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(DeviceUtils.dpToPx(context, 1f));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10,10}, 0));//虚线
    }


    /**
     * 测量字符串宽度
     */
    private float measureTextWidth(String text) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // The advance width from measureText is what right-aligns each label against the axis.
        float backWidth = textPaint.measureText(text);

        return backWidth;
    }

    /**
     * 测量字符串高度
     */
    private float measureTextHeight(String text) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // Returns the tight glyph-bounds height, so it varies per string; used to centre labels
        // vertically.
        return bounds.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 方格.
        canvas.drawLine(plotLeft, plotTop, plotRight, plotTop, gridPaint);
        // 绘制"X"轴（时间轴）
        canvas.drawLine(plotLeft, xAxisY, plotRight, xAxisY, outerAxisPaint);

        // Dashed lines at 1/4, 1/2 and 3/4 of plotHeight; with h = 500, plotTop is 20, xAxisY 420
        // and the lines fall at y 120, 220 and 320.
        canvas.drawLine(plotLeft, plotTop + plotHeight / 4, plotRight, plotTop + plotHeight / 4, gridPaint);
        canvas.drawLine(plotLeft, plotTop + plotHeight / 2, plotRight, plotTop + plotHeight / 2, gridPaint);
        canvas.drawLine(plotLeft, plotTop + plotHeight * 3 / 4, plotRight, plotTop + plotHeight * 3 / 4, gridPaint);

        // 纵坐标说明文字.
        canvas.drawText("0", plotLeft - measureTextWidth("0") - labelGap, xAxisY + measureTextHeight("0") / 2, textPaint);
        // Each label ends labelGap left of plotLeft and is lowered by half its glyph height to sit
        // roughly centred on its line; the scale is 30 dB per quarter, with 120 at plotTop.
        canvas.drawText("30", plotLeft - measureTextWidth("30") - labelGap, plotTop + plotHeight * 3 / 4 + measureTextHeight("30") / 2, textPaint);
        canvas.drawText("60", plotLeft - measureTextWidth("60") - labelGap, plotTop + plotHeight / 2 + measureTextHeight("60") / 2, textPaint);
        canvas.drawText("90", plotLeft - measureTextWidth("90") - labelGap, plotTop + plotHeight / 4 + measureTextHeight("90") / 2, textPaint);
        canvas.drawText("120", plotLeft - measureTextWidth("120") - labelGap, plotTop + measureTextHeight("120") / 2, textPaint);

        // 纵坐标单位.
        String dbText = "(" + getResources().getString(R.string.db) + ")";
        // The dB caption sits inside the plot, below the top line by its text height plus
        // textMargin.
        canvas.drawText(dbText, plotLeft, plotTop + measureTextHeight(dbText) + textMargin, textPaint);
        // X坐标单位.
        String secText = "(" + getResources().getString(R.string.sec) + ")";
        // The seconds caption is right-aligned to plotRight and raised textMargin above the axis.
        canvas.drawText(secText, plotRight - measureTextWidth(secText), xAxisY - textMargin, textPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // All positions are fractions of the size; with w = 700, plotLeft is 80 and plotRight 680,
        // leaving the left strip for labels.
        plotLeft = 0.8f * w / 7f;//x 0位置
        plotRight = 6.8f * w / 7f;//右端位置
        plotTop = 0.2f * h / 5f;//显示的最高点
        xAxisY = 4.2f * h / 5f;//X轴的Y坐标
        labelRight = 6f * w / 7f;
        plotHeight = 4f * h / 5f;//波形高度

        // Margins scale with the view: h = 500 gives textMargin of about 16.7 px, and w = 700
        // gives labelGap of 14 px.
        textMargin = h / 30f;//文字与坐标轴的边距
        labelGap = w / 50f;//标签与轴的间距
    }

    /**
     * 设置主题.
     */
    public void setIsLight(boolean isLight) {
        // Until this is called the paints keep Paint's default black colour.
        if (isLight) {
            textPaint.setColor(getResources().getColor(R.color.light_des_text_color));
            gridPaint.setColor(getResources().getColor(R.color.main_divider_bg));
            outerAxisPaint.setColor(getResources().getColor(R.color.main_divider_bg));
            outerAxisPaint.setColor(getResources().getColor(R.color.my_spectrum_view_outside_axis));// 外部.
            gridPaint.setColor(getResources().getColor(R.color.my_spectrum_view_inside_axis));// 格子.
        } else {
            textPaint.setColor(getResources().getColor(R.color.dark_des_text_color));
            gridPaint.setColor(getResources().getColor(R.color.main_divider_dark_bg));
            outerAxisPaint.setColor(getResources().getColor(R.color.main_divider_dark_bg));
            outerAxisPaint.setColor(getResources().getColor(R.color.my_spectrum_view_outside_axis_dark));// 外部.
            gridPaint.setColor(getResources().getColor(R.color.my_spectrum_view_inside_axis_dark));// 格子.
        }
        invalidate();
    }
}
