/*
 * Draws a live 30-second chart of sound levels on a 0–120 dB scale, with second labels under the
 * plot, an optional warning line and ringed marks. addSample appends timed samples, slides the
 * window once a sample reaches the right label, and posts a redraw. onDraw then paints the labels,
 * the warning line, the line-and-gradient curve and the marks, in that order. onSizeChanged must
 * run first, because every draw step reads the plot geometry it sets. Sample times and the
 * window's left edge, timeOffset, are in tenths of a second. drawSpectrum gives each sample one of
 * 150 slots across the plot, while drawMarks halves tenths into slots, so the two agree when
 * samples arrive every 0.2 s.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.MarkModel;
import cn.fenvaro.tools.soundmeter.models.SpectrumModel;

import java.util.ArrayList;
import java.util.List;

import app.storage.DeviceUtils;

public class MySpectrumView extends View {
    private final int visibleSeconds = 15;
    /**
     * Samples in arrival order; once the window has started to slide, addSample keeps at most 150
     * by dropping the oldest.
     */
    private List<SpectrumModel> spectrumData = new ArrayList<>();
    /**
     * Scratch list refilled from spectrumData at the start of each drawSpectrum call and iterated
     * in its place.
     */
    private List<SpectrumModel> drawData = new ArrayList<>();
    private final Paint linePaint;
    private final Paint warningPaint;
    private final Paint textPaint;
    private Paint markPaint;
    private Paint markCenterPaint;
    private Paint fillPaint;
    private Path fillPath;
    private int gradientStartColor;
    private int gradientEndColor;
    private int leftLabelSeconds = 0;
    private int middleLabelSeconds = 15;
    private int rightLabelSeconds = 30;
    private float sampleWidth;
    private float leftX;
    private float rightX;
    private float topMargin;
    private float bottomY;
    private float graphWidth;
    private float graphHeight;
    private boolean rightToLeft;
    /**
     * Cleared by the first addSample that does not slide the window, so the label anchoring in
     * that branch happens once.
     */
    private boolean firstFrame = true;
    private float textOffset;
    private SharedPreferences preferences;
    private float viewHeight;
    private float viewWidth;
    /**
     * Left edge of the visible window in tenths of a second; drawMarks places each mark relative
     * to it.
     */
    private int timeOffset = 0;
    private int horizontalInset;
    /**
     * Marks are expected in ascending time order, since drawMarks walks the list from the end and
     * stops at the first mark outside the window.
     */
    private List<MarkModel> markList = new ArrayList<>();
    private final Context context;

    public MySpectrumView(Context context) {
        this(context, null);
    }

    // Draws marks from newest to oldest and stops at the first one left of the visible window
    private void drawMarks(Canvas canvas) {
        int size = this.markList.size();
        for (int i = 0; i < size; i++) {
            MarkModel markModel = this.markList.get((size - i) - 1);
            int markTime = markModel.getMarkTime();
            if (markTime > this.timeOffset) {
                int markDb = markModel.getMarkDb();
                // Halving turns tenths into slots: markTime 215, timeOffset 15, sampleWidth 4 and
                // leftX 80 give x = 200 * 4 / 2 + 80 = 480.
                float x = (((markTime - this.timeOffset) * this.sampleWidth) / 2.0f) + this.leftX;
                // 120 dB maps to topMargin and 0 dB to bottomY: markDb 90 with graphHeight 400 and
                // topMargin 20 gives y = 20 + 400 * 30 / 120 = 120.
                float y = (graphHeight * ((120 - markDb) / 120.0f)) + topMargin;
                // The 5 dp circle is drawn first, so the 3 dp circle in markPaint covers its
                // middle and markCenterPaint shows as a 2 dp ring.
                canvas.drawCircle(x, y, DeviceUtils.dpToPx(this.context, 5.0f), this.markCenterPaint);
                canvas.drawCircle(x, y, DeviceUtils.dpToPx(this.context, 3.0f), this.markPaint);
            } else if (markTime == 0 && this.timeOffset == 0) {
                int markDb = markModel.getMarkDb();
                float y = (graphHeight * ((120 - markDb) / 120.0f)) + topMargin;
                canvas.drawCircle(this.leftX, y, DeviceUtils.dpToPx(this.context, 5.0f), this.markCenterPaint);
                canvas.drawCircle(this.leftX, y, DeviceUtils.dpToPx(this.context, 3.0f), this.markPaint);
            } else {
                // Every remaining mark is older and also left of the window, so the walk ends
                // here.
                return;
            }
        }
    }

    /**
     * The left label starts at leftX, the middle one is centred on the plot and the right one ends
     * at rightX. Each sits one text height plus textOffset below bottomY.
     */
    private void drawLabels(Canvas canvas) {
        canvas.drawText(String.valueOf(this.leftLabelSeconds), this.leftX, this.bottomY + measureTextHeight(String.valueOf(this.leftLabelSeconds)) + this.textOffset, this.textPaint);
        canvas.drawText(String.valueOf(this.middleLabelSeconds), (this.leftX + (this.graphWidth / 2.0f)) - (measureTextWidth(String.valueOf(this.middleLabelSeconds)) / 2.0f), this.bottomY + measureTextHeight(String.valueOf(this.middleLabelSeconds)) + this.textOffset, this.textPaint);
        canvas.drawText(String.valueOf(this.rightLabelSeconds), this.rightX - measureTextWidth(String.valueOf(this.rightLabelSeconds)), this.bottomY + measureTextHeight(String.valueOf(this.rightLabelSeconds)) + this.textOffset, this.textPaint);
    }

    private void drawSpectrum(Canvas canvas) {
        try {
            // Iterating the copy keeps the loop's size check and element reads on one list that
            // only this method changes.
            this.drawData.clear();
            this.drawData.addAll(this.spectrumData);
            // Each pass draws the segment from sample i to sample i + 1, so n samples give n - 1
            // segments, and fewer than two samples draw nothing.
            for (int i = 0; i < this.drawData.size() - 1; i++) {
                float startX = this.leftX + (((float) i) * this.sampleWidth);
                // With 150 samples, index 148 is the last segment. It is stretched to rightX,
                // because leftX + 149 * sampleWidth falls one slot short of the plot's right edge.
                float endX = i < 148 ? this.leftX + (((float) (i + 1)) * this.sampleWidth) : this.rightX;
                // This is the fraction of the plot height below the top: 120 dB gives 0 and 0 dB
                // gives 1.
                float db = (120.0f - this.drawData.get(i).getDb()) / 120.0f;
                float startY = topMargin + (this.graphHeight * db);
                float nextDb = (120.0f - this.drawData.get(i + 1).getDb()) / 120.0f;
                float endY = topMargin + (this.graphHeight * nextDb);
                canvas.drawLine(startX, startY, endX, endY, this.linePaint);
                // The one path is reused for the area under each segment, a quad closed down to
                // bottomY.
                this.fillPath.reset();
                this.fillPath.moveTo(startX, startY);
                this.fillPath.lineTo(endX, endY);
                this.fillPath.lineTo(endX, this.bottomY);
                this.fillPath.lineTo(startX, this.bottomY);
                this.fillPath.close();
                // A new gradient for each segment runs from that segment's right end down to
                // bottomY, so its colours follow the segment's own height.
                this.fillPaint.setShader(new LinearGradient(0.0f, endY, 0.0f, this.bottomY, this.gradientStartColor, this.gradientEndColor, Shader.TileMode.CLAMP));
                canvas.drawPath(this.fillPath, this.fillPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawWarningLine(Canvas canvas) {
        // The line is drawn unless the isEnableWarning preference is false. Its level is the float
        // saved under vibrate, and 90 dB when that key is unset.
        if (this.preferences.getBoolean("isEnableWarning", true)) {
            float warningDb = this.preferences.getFloat("vibrate", 90.0f);
            float y = this.graphHeight * (120.0f - warningDb) / 120.0f + this.topMargin;
            // Unlike the curve, this line spans the whole view width less horizontalInset at each
            // end.
            canvas.drawLine(this.horizontalInset, y, this.viewWidth - this.horizontalInset, y, this.warningPaint);
        }
    }

    /**
     * Returns the height of the tight glyph bounds, which drawLabels uses to drop each label below
     * the plot.
     */
    private float measureTextHeight(String str) {
        Rect rect = new Rect();
        this.textPaint.getTextBounds(str, 0, str.length(), rect);
        return rect.height();
    }

    /**
     * Returns the advance width from measureText, which drawLabels uses to centre the middle label
     * and right-align the right one.
     */
    private float measureTextWidth(String str) {
        Rect rect = new Rect();
        this.textPaint.getTextBounds(str, 0, str.length(), rect);
        return this.textPaint.measureText(str);
    }

    /**
     * Clears and drops both sample lists; after this, addSample returns without storing anything
     * or redrawing.
     */
    public void release() {
        if (this.spectrumData != null) {
            this.spectrumData.clear();
            this.spectrumData = null;
        }
        if (this.drawData != null) {
            this.drawData.clear();
            this.drawData = null;
        }
    }

    /**
     * These sizes come from the last onSizeChanged and are 0 before the first layout.
     */
    public float getViewHeight() {
        return this.viewHeight;
    }

    public float getViewWidth() {
        return this.viewWidth;
    }

    /**
     * Restores the 0/15/30 labels and empties the samples and marks. The mark list is held by
     * reference, so this empties the list object last passed to setMarkList.
     */
    public void reset() {
        this.leftLabelSeconds = 0;
        this.middleLabelSeconds = 15;
        this.rightLabelSeconds = 30;
        this.spectrumData.clear();
        this.timeOffset = 0;
        if (this.markList != null && !this.markList.isEmpty()) {
            this.markList.clear();
        }
        // postInvalidate lets reset be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * db is the level and timeMs the elapsed time in ms; i is whole seconds and i2 is tenths.
     */
    public void addSample(float db, long timeMs) {
        int i = (int) (timeMs / 1000);
        int i2 = (int) (timeMs / 100);
        if (this.spectrumData != null) {
            // Once the newest whole second reaches the right label, the window slides so that this
            // sample sits at its right end.
            if (i >= this.rightLabelSeconds) {
                // The 150 cap applies only in this branch; before the window first slides, the
                // list grows with no limit.
                if (this.spectrumData.size() == 150) {
                    this.spectrumData.remove(0);
                }
                this.spectrumData.add(new SpectrumModel(i2, db));
                this.rightLabelSeconds = i;
                this.middleLabelSeconds = i - 15;
                this.leftLabelSeconds = i - 30;
                // Example: timeMs 31500 gives labels 1/16/31 and timeOffset 315 - 300 = 15 tenths,
                // the 30 s ending at the newest sample.
                this.timeOffset = i2 - 300;
            } else {
                this.spectrumData.add(new SpectrumModel(i2, db));
                // Only the first sample anchors the window. A recording first seen at timeMs 4200
                // gets labels 4/19/34 and timeOffset 42, while one that starts below 1 s keeps
                // 0/15/30.
                if (i > 0) {
                    if (this.firstFrame) {
                        this.leftLabelSeconds = i;
                        this.middleLabelSeconds = i + 15;
                        this.rightLabelSeconds = i + 30;
                        this.timeOffset = i2;
                        this.firstFrame = false;
                    }
                } else if (this.firstFrame) {
                    this.leftLabelSeconds = 0;
                    this.middleLabelSeconds = 15;
                    this.rightLabelSeconds = 30;
                    this.timeOffset = 0;
                    this.firstFrame = false;
                }
            }
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLabels(canvas);
        drawWarningLine(canvas);
        drawSpectrum(canvas);
        drawMarks(canvas);
    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        this.viewHeight = (float) i2;
        this.viewWidth = (float) i;
        float f = this.viewWidth;
        this.leftX = (0.8f * f) / 7.0f;
        this.rightX = (6.8f * f) / 7.0f;
        this.topMargin = (this.viewHeight * 0.2f) / 5.0f;
        this.bottomY = (this.viewHeight * 4.2f) / 5.0f;
        this.graphWidth = (f * 6.0f) / 7.0f;
        this.graphHeight = (this.viewHeight * 4.0f) / 5.0f;
        this.textOffset = this.viewHeight / 20.0f;
        this.sampleWidth = this.graphWidth / 150.0f;
    }

    /**
     * Uses invalidate rather than postInvalidate, so it must be called on the UI thread.
     */
    public void setIsLight(boolean isLight) {
        if (isLight) {
            this.textPaint.setColor(getResources().getColor(R.color.light_des_text_color));
            this.markPaint.setColor(getResources().getColor(R.color.mark_color));
        } else {
            this.textPaint.setColor(getResources().getColor(R.color.dark_des_text_color));
            this.markPaint.setColor(getResources().getColor(R.color.mark_dark_color));
        }
        invalidate();
    }

    /**
     * Keeps the caller's list by reference, so later edits to it show on the next redraw.
     */
    public void setMarkList(List<MarkModel> list) {
        this.markList = list;
        postInvalidate();
    }

    public MySpectrumView(Context context2, AttributeSet attributeSet) {
        super(context2, attributeSet);
        this.context = context2;
        // The warning line stops 4 dp short of each side of the view.
        this.horizontalInset = DeviceUtils.dpToPx(context2, 4.0f);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context2);
        this.rightToLeft = DeviceUtils.isRtl(context2);
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setColor(getResources().getColor(R.color.my_spectrum_view_draw_paint));
        this.linePaint.setStrokeWidth(4.0f);
        this.warningPaint = new Paint();
        this.warningPaint.setAntiAlias(true);
        this.warningPaint.setColor(getResources().getColor(R.color.my_spectrum_view_draw_warning_paint));
        this.warningPaint.setStrokeWidth(2.0f);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize((float) DeviceUtils.dpToPx(context2, 12.0f));
        this.markPaint = new Paint();
        this.markPaint.setAntiAlias(true);
        this.markPaint.setStrokeWidth(4.0f);
        this.markPaint.setColor(getResources().getColor(R.color.mark_color));
        this.markCenterPaint = new Paint();
        this.markCenterPaint.setAntiAlias(true);
        this.markCenterPaint.setStrokeWidth(4.0f);
        this.markCenterPaint.setColor(getResources().getColor(R.color.white));
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPath = new Path();
        this.gradientStartColor = getResources().getColor(R.color.my_spectrum_view_gradient_bg_start);
        this.gradientEndColor = getResources().getColor(R.color.my_spectrum_view_gradient_bg_end);
        this.leftLabelSeconds = 0;
        this.middleLabelSeconds = 15;
        this.rightLabelSeconds = 30;
    }
}
