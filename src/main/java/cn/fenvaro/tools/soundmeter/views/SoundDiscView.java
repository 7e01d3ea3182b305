package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.fenvaro.tools.soundmeter.R;

/**
 * The main screen's dial: a needle over the dial background pointing at the level on a 0-120 dB
 * scale (the graph's range) that sweeps 240 degrees clockwise from lower left to lower right.
 */
public class SoundDiscView extends View {
    static final float MAX_DB = 120f;
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;

    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;

    public SoundDiscView(Context context) {
        this(context, null);
    }

    public SoundDiscView(Context context, AttributeSet attrs) {
        super(context, attrs);
        needlePaint.setColor(ContextCompat.getColor(context, R.color.my_spectrum_view_draw_warning_paint));
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Moves the needle to db, held within 0-120. */
    public void setLevel(float db) {
        level = Math.max(0f, Math.min(MAX_DB, db));
        postInvalidate();
    }

    /** Puts the needle back at 0 dB. */
    public void reset() {
        setLevel(0f);
    }

    /** The needle's angle in degrees, clockwise from the positive x axis. */
    float needleAngle() {
        return START_ANGLE + SWEEP_ANGLE * level / MAX_DB;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        if (radius <= 0) {
            return;
        }
        double angle = Math.toRadians(needleAngle());
        float length = radius * 0.7f;
        needlePaint.setStrokeWidth(radius * 0.04f);
        canvas.drawLine(cx, cy, cx + (float) (Math.cos(angle) * length),
                cy + (float) (Math.sin(angle) * length), needlePaint);
        canvas.drawCircle(cx, cy, radius * 0.06f, needlePaint);
    }
}
