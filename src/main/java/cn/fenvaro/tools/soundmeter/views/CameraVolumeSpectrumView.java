/*
 * Draws a scrolling amplitude trace. Each pushAmplitude call appends a point 5 px right of the
 * last one. Once the trace reaches the right limit, the points shift left by 5 px and the oldest
 * is dropped. onDraw copies the points and draws each consecutive pair as a line with a
 * gradient-filled area down to baseY. onSizeChanged sets the margin, limit and baseline that both
 * methods read. A point's width is its x position and its height its y position.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import app.storage.DeviceUtils;
import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.SpectrumPoint;

import java.util.ArrayList;
import java.util.List;

public class CameraVolumeSpectrumView extends View {
    private final Context context;
    /**
     * Live point list, seeded with a (0,0) point that never becomes a visible segment; after
     * clearData it is null and pushAmplitude returns without adding anything.
     */
    private List<SpectrumPoint> spectrumModels = new ArrayList<>();
    private List<SpectrumPoint> drawModels = new ArrayList<>();
    /**
     * Scratch buffer used only while shifting points in pushAmplitude; it is emptied again before
     * that method returns.
     */
    private List<SpectrumPoint> tempModels = new ArrayList<>();
    /**
     * Right limit for x, set to view width minus marginLeft; it stays 0 until the first size
     * change, so pushes before layout always take the shifting branch.
     */
    private float maxWidth;
    private float marginLeft;
    private float topOffset;
    private float baseY;
    private Paint linePaint;
    private Paint gradientPaint;
    private Path areaPath;
    private int gradientStartColor;
    private int gradientEndColor;
    private boolean isLight;


    public CameraVolumeSpectrumView(Context context) {
        this(context,null);
    }

    public CameraVolumeSpectrumView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Theme comes from the "isLight" key in default shared preferences, light when the key is
        // missing.
        isLight = sharedPreferences.getBoolean("isLight", true);
        initPaints();
    }
    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(4f);
        gradientPaint = new Paint();
        gradientPaint.setAntiAlias(true);
        areaPath = new Path();
        // setTheme colours linePaint, so it must run after the paints above exist.
        setTheme(isLight);
        spectrumModels.add(new SpectrumPoint(0f, 0f));
    }

    public void clearData() {
        if (spectrumModels != null) {
            spectrumModels.clear();
            spectrumModels = null;
        }
        if (drawModels != null) {
            drawModels.clear();
            drawModels = null;
        }
        if (tempModels != null) {
            tempModels.clear();
            tempModels = null;
        }
    }


    public void resetSpectrum() {
        spectrumModels.clear();
        spectrumModels.add(new SpectrumPoint(0f, 0f));
        postInvalidate();
    }


    /**
     * Maps amplitudeRatio to y = height * (1 - amplitudeRatio) + topOffset, so 1 reaches the top
     * and 0 the bottom; in a 400 px view, 0.25 gives y = 300. An emptied list is reseeded first so
     * the last-point lookups below find an element.
     */
    public void pushAmplitude(float amplitudeRatio) {
        if (spectrumModels != null && spectrumModels.isEmpty()) {
            spectrumModels.add(new SpectrumPoint(0f, 0f));
        }
        if (spectrumModels == null) {
            return;
        }
        float height = getHeight();
        int size = spectrumModels.size();
        float moveWidth = 5f;
        // Scroll case: with maxWidth 1000 and a last x of 997, 997 + 5 >= 1000, so every point
        // moves 5 px left, the first is dropped, the old last sits at 992 and the new point lands
        // at 997, keeping the count unchanged.
        if (spectrumModels.get(size - 1).getWidth() + moveWidth >= maxWidth) {
            for (int i = 1; i < size; i++) {
                float width = spectrumModels.get(i).getWidth();
                spectrumModels.get(i).setWidth(width - moveWidth);
            }

            for (int i = 1; i < size; i++) {
                tempModels.add(spectrumModels.get(i));
            }
            tempModels.add(new SpectrumPoint(height * (1f - amplitudeRatio) + topOffset,
                    spectrumModels.get(spectrumModels.size() - 1).getWidth() + moveWidth));
            spectrumModels.clear();
            spectrumModels.addAll(tempModels);
            tempModels.clear();
        } else {
            // While the last point is still left of the margin, as the (0,0) seed is, the new
            // point starts at marginLeft + 5 instead of 5.
            if (spectrumModels.get(spectrumModels.size() - 1).getWidth() < marginLeft) {
                spectrumModels.add(new SpectrumPoint(height * (1f - amplitudeRatio) + topOffset,
                        marginLeft + moveWidth));
            } else {
                spectrumModels.add(new SpectrumPoint(height * (1f - amplitudeRatio) + topOffset,
                        spectrumModels.get(spectrumModels.size() - 1).getWidth() + moveWidth));
            }
        }

        this.postInvalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean isRtl = DeviceUtils.isRtl(context);
        try {
            drawModels.clear();
            drawModels.addAll(spectrumModels);
            int size = drawModels.size();

            float startX, startY, endX, endY;

            // Index 0 yields a zero-length segment at the origin; index 1 draws a flat run at its
            // own y from marginLeft to its x; each later index joins the previous point to the
            // current one.
            for (int i = 0; i < size; i++) {
                if (i > 1) {
                    if (!isRtl) {
                        startX = drawModels.get(i - 1).getWidth();
                        endX = drawModels.get(i).getWidth();
                    } else {
                        // Right-to-left layouts mirror each x as view width minus x, so the trace
                        // grows leftward from the right margin.
                        startX = getWidth() -drawModels.get(i-1).getWidth();
                        endX = getWidth() -drawModels.get(i).getWidth();
                    }
                    startY = drawModels.get(i - 1).getHeight();
                    endY = drawModels.get(i).getHeight();

                } else if (i == 1) {
                    if (!isRtl) {
                        startX = marginLeft;
                        endX = drawModels.get(i).getWidth();
                    } else {
                        startX = getWidth() - marginLeft;
                        endX = getWidth() - drawModels.get(i).getWidth();
                    }
                    startY = drawModels.get(i).getHeight();
                    endY = drawModels.get(i).getHeight();

                } else {
                    startX = 0;
                    endX = 0;
                    startY = 0;
                    endY = 0;
                }

                canvas.drawLine(startX, startY, endX, endY, linePaint);
                areaPath.reset();
                areaPath.moveTo(startX, startY);
                areaPath.lineTo(endX, endY);
                areaPath.lineTo(endX, baseY);
                areaPath.lineTo(startX, baseY);
                areaPath.close();
                // The gradient is rebuilt per segment, from the segment's end y down to baseY.
                LinearGradient gradient = new LinearGradient(0, endY,
                        0, baseY,gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
                gradientPaint.setShader(gradient);
                canvas.drawPath(areaPath, gradientPaint);
            }

        } catch (Exception error) {
            // Any exception while drawing is only printed, so the remaining segments of that frame
            // are skipped.
            error.printStackTrace();
        }

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        marginLeft = context.getResources().getDimension(R.dimen.watermark_margin);
        maxWidth = w - marginLeft;
        topOffset = 0;
        baseY = h;
    }

    /**
     * Picks the line and gradient colours for the light or dark theme and redraws with invalidate,
     * so call it on the UI thread.
     */
    public void setTheme(boolean isLight) {
        this.isLight = isLight;
        if (isLight) {
            linePaint.setColor(getResources().getColor(R.color.sound_meter_theme_01_amplitude_line));
            gradientStartColor = getResources().getColor(R.color.camera_theme_01_amplitude_gradient_bg_start);
            gradientEndColor = getResources().getColor(R.color.camera_theme_01_amplitude_gradient_bg_end);
        } else {
            linePaint.setColor(getResources().getColor(R.color.sound_meter_theme_02_amplitude_line));
            gradientStartColor = getResources().getColor(R.color.camera_theme_02_amplitude_gradient_bg_start);
            gradientEndColor = getResources().getColor(R.color.camera_theme_02_amplitude_gradient_bg_end);
        }
        invalidate();
    }
}
