/*
 * Draws recorded marks as ringed dots over a scrollable playback strip whose width follows the
 * recording's length. setTimeList fills one entry per pixel, and onMeasure makes the view that
 * many pixels wide. onSizeChanged sets the vertical band, and updateMarks supplies the marks that
 * onDraw places by time and level. Mark x positions are shifted by centerOffset and flipped for
 * right-to-left layouts.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.MarkModel;

import java.util.ArrayList;
import java.util.List;

import app.storage.DeviceUtils;

public class PlayRecordMarkView extends View {
    /**
     * Holds one entry per pixel of width, each the time in ms at 40 ms steps; only its size is
     * read.
     */
    private final ArrayList positions = new ArrayList();
    private List<MarkModel> markList = new ArrayList<>();
    private Paint linePaint;
    private Paint centerPaint;
    private Paint maxPaint;
    private Paint minPaint;
    /**
     * Half the screen width less 32 dp. Both the mark x positions and the strip's extra width are
     * padded by it.
     */
    private float centerOffset;
    private boolean mirrored;
    private int viewWidth;
    private int graphTop;
    private int graphHeight;
    private final Context context;

    public PlayRecordMarkView(Context context2) {
        super(context2);
        this.context = context2;
        initPaints();
    }

    private void drawMarks(Canvas canvas) {
        if (this.markList != null) {
            int size = this.markList.size();
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    MarkModel markModel = this.markList.get(i);
                    int markTime = markModel.getMarkTime();
                    // Each markTime unit is 2.5 px, which at 40 ms per pixel is 100 ms. markTime
                    // 40 with centerOffset 500 gives x = 600, or viewWidth - 600 when mirrored.
                    float x = !this.mirrored ? this.centerOffset + ((float) markTime * 2.5f) : ((float) this.viewWidth) - (this.centerOffset + ((float) markTime * 2.5f));
                    int markDb = markModel.getMarkDb();
                    // This uses the same 0–120 dB scale as PlaySoundRecordView: 120 dB at graphTop
                    // and 0 dB at graphTop + graphHeight.
                    float y = this.graphTop + this.graphHeight * (120 - markDb) / 120.0f;
                    // 2 marks a maximum, 1 a minimum, anything else a plain mark
                    if (markModel.getMarkDbMaxOrMin() == 2) {
                        canvas.drawCircle(x, y, (float) DeviceUtils.dpToPx(this.context, 5.0f), this.centerPaint);
                        canvas.drawCircle(x, y, (float) DeviceUtils.dpToPx(this.context, 3.0f), this.maxPaint);
                    } else if (markModel.getMarkDbMaxOrMin() == 1) {
                        canvas.drawCircle(x, y, (float) DeviceUtils.dpToPx(this.context, 5.0f), this.centerPaint);
                        canvas.drawCircle(x, y, (float) DeviceUtils.dpToPx(this.context, 3.0f), this.minPaint);
                    } else {
                        canvas.drawCircle(x, y, (float) DeviceUtils.dpToPx(this.context, 5.0f), this.centerPaint);
                        canvas.drawCircle(x, y, (float) DeviceUtils.dpToPx(this.context, 3.0f), this.linePaint);
                    }
                }
            }
        }
    }

    /**
     * Also reads the layout direction and the screen width, so calling it again refreshes mirrored
     * and centerOffset. Both constructors call it before any drawing.
     */
    public void initPaints() {
        this.mirrored = DeviceUtils.isRtl(this.context);
        this.centerOffset = ((float) (DeviceUtils.getScreenWidth(this.context) - DeviceUtils.dpToPx(this.context, 32.0f))) / 2.0f;
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStrokeWidth(4.0f);
        this.linePaint.setColor(getResources().getColor(R.color.mark_color));
        this.centerPaint = new Paint();
        this.centerPaint.setColor(this.context.getResources().getColor(R.color.white));
        this.centerPaint.setAntiAlias(true);
        this.centerPaint.setStrokeWidth(4.0f);
        this.maxPaint = new Paint();
        this.maxPaint.setAntiAlias(true);
        this.maxPaint.setStrokeWidth(2.0f);
        this.maxPaint.setColor(this.context.getResources().getColor(R.color.max_db_value));
        this.minPaint = new Paint();
        this.minPaint.setAntiAlias(true);
        this.minPaint.setStrokeWidth(2.0f);
        this.minPaint.setColor(this.context.getResources().getColor(R.color.min_db_value));
    }

    /**
     * The list is kept by reference. With redraw false, the new marks appear only on the next
     * redraw triggered elsewhere.
     */
    public void updateMarks(List<MarkModel> marks, boolean redraw) {
        this.markList = marks;
        if (redraw) {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMarks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the entry count from setTimeList, so the strip covers the recording plus
        // its padding; the parent's width spec is not used.
        setMeasuredDimension((int) ((float) this.positions.size()), heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int dpToPx = DeviceUtils.dpToPx(this.context, 10.0f);
        int dpToPx2 = DeviceUtils.dpToPx(this.context, 20.0f);
        this.viewWidth = w;
        // Uses the same band formulas as PlaySoundRecordView, so marks line up with its curve. A
        // height of 400 at one pixel per dp gives graphTop 110 and graphHeight 280, ending 10 dp
        // above the bottom.
        this.graphHeight = ((h * 3) / 4) - dpToPx2;
        this.graphTop = (h / 4) + dpToPx;
    }

    // The view is one pixel wide per entry, so the list length sets the scrollable width
    public void setTimeList(long length) {
        this.positions.clear();
        int timeMs = 0;
        int count = 0;
        try {
            // The entry count is length + 2 * centerOffset rounded up. For example, length 1000
            // with centerOffset 500 gives 2000 entries.
            while (((float) count) < ((float) length) + this.centerOffset * 2.0f) {
                this.positions.add(Integer.valueOf(timeMs));
                timeMs += 40;
                count++;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // requestLayout makes onMeasure pick up the new entry count.
        requestLayout();
    }

    public PlayRecordMarkView(Context context2, AttributeSet attributeSet) {
        super(context2, attributeSet);
        this.context = context2;
        initPaints();
    }
}
