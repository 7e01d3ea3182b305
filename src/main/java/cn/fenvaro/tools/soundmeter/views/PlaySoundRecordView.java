/*
 * Draws a horizontally scrolling playback timeline: a shaded band, time ticks with labels, and a
 * dB curve built from the sample strings given to setData. setTimeList makes one pixel per 40 ms
 * entry plus edgePadding at each end. onDraw walks those pixels, drawing ticks and advancing the
 * curve 5 px per sample. Once linked to a MyHorizontalScrollView, scroll events are forwarded to
 * the ScrollListener and turned into a millisecond position. A polling task snaps the scroll to a
 * 2 px grid once movement stops. The scroll view must be linked and the listener set before the
 * user scrolls.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import app.storage.DeviceUtils;
import app.storage.FormatHelper;

public class PlaySoundRecordView extends View {
    private final ArrayList<Integer> timeList = new ArrayList<>();
    private int bigBottomTickBottom;
    private int bigTickBottom;
    private int smallBottomTickBottom;
    private int bigBottomTickTop;
    private int smallBottomTickTop;
    private int bigTickTop;
    private int smallTickTop;
    private int labelY;
    private Paint linePaint;
    private Paint bigTickPaint;
    private Paint smallTickPaint;
    private Paint textPaint;
    private int scrollPosition;
    private boolean lightTheme;
    private int scaleStep;
    private Handler handler = null;
    /**
     * Starts far outside any scroll offset, so the first scrollTask run records the position and
     * polls again rather than snapping at once.
     */
    private int lastScrollX = -999999999;
    /**
     * Samples as "db" or "x,db" strings; drawDbCurve reads only the dB part.
     */
    private String[] markData;
    private int currentDb;
    private float startY;
    /**
     * prevY and prevEndX hold the end of the previous segment, which is where the next segment
     * starts.
     */
    private float prevY;
    private float endX;
    private float prevEndX;
    private float drawX;
    private int smallTickBottom;
    private float endY;
    private int graphTop;
    private int graphHeight;
    private int baselineY;
    /**
     * US symbols keep '.' as the decimal separator, so Double.parseDouble in scrollTask can read
     * the formatted value in any locale.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Index of the next sample to draw; onDraw resets it to 0 at the start of each frame.
     */
    private int drawIndex = 0;
    private long currentTimeMs;
    private boolean rightToLeft;
    private ScrollListener scrollListener;
    private float availableWidth;
    private int viewWidth;
    /**
     * Half the available width. Time 0 sits this many pixels in from the start edge, and the curve
     * stops this far from the end edge.
     */
    private float edgePadding;
    private MyHorizontalScrollView scrollView;
    int scrollX = 0;
    // Polls until the scroll position stops changing, then snaps to the nearest scale step
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            if (PlaySoundRecordView.this.lastScrollX == PlaySoundRecordView.this.scrollView.getScrollX()) {
                try {
                    // This rounds scrollX / 20 to one decimal and scales back, so targets are
                    // multiples of 2 px: 438 (21.9) stays, and an odd value moves by 1 px.
                    int targetX = (int) ((Double.parseDouble(PlaySoundRecordView.this.decimalFormat.format((double) (((float) PlaySoundRecordView.this.scrollView.getScrollX()) / ((float) (PlaySoundRecordView.this.scaleStep * 4))))) * ((double) PlaySoundRecordView.this.scaleStep)) * 4.0d);
                    PlaySoundRecordView.this.scrollView.smoothScrollTo(targetX, 0);
                } catch (NumberFormatException e2) {
                    e2.printStackTrace();
                }
                // This drops any copy posted again meanwhile, so polling ends until the next
                // scroll event.
                PlaySoundRecordView.this.handler.removeCallbacks(this);
            } else {
                PlaySoundRecordView.this.lastScrollX = PlaySoundRecordView.this.scrollView.getScrollX();
                // While the position still changes, the task checks again 50 ms later, so a
                // drag or fling has frames to move the scroll before the next check.
                PlaySoundRecordView.this.handler.postDelayed(this, 50);
            }
        }
    };
    private final Context context;

    public PlaySoundRecordView(Context context2) {
        super(context2);
        this.context = context2;
        initPaints();
    }

    private void drawBackground(Canvas canvas) {
        int save = canvas.save();
        // Clipping limits drawColor to the graph band. restoreToCount then lifts the clip, so
        // ticks and labels outside the band can still be drawn.
        canvas.clipRect(new Rect(0, this.graphTop, this.viewWidth, this.graphHeight + this.graphTop));
        if (this.lightTheme) {
            canvas.drawColor(getResources().getColor(R.color.play_sound_view_white_bg));
        } else {
            canvas.drawColor(getResources().getColor(R.color.play_sound_view_black_bg));
        }
        canvas.restoreToCount(save);
    }

    // Each entry is either "db" or "x,db"; draws one 5px segment per call
    private void drawDbCurve(Canvas canvas, int index) {
        if (this.markData.length != 0) {
            if (this.drawIndex != this.markData.length) {
                // The curve never enters the trailing padding. With edgePadding 500 and a width of
                // 2000, samples 0 to 199 are drawn.
                if (((float) (this.drawIndex * 5)) + this.edgePadding < ((float) this.viewWidth) - this.edgePadding) {
                    if (this.markData[this.drawIndex].contains(",")) {
                        this.currentDb = Integer.parseInt(this.markData[this.drawIndex].split(",")[1]);
                    } else {
                        this.currentDb = Integer.parseInt(this.markData[this.drawIndex]);
                    }
                    // The first sample opens with a flat 5 px segment at its own level, starting
                    // at edgePadding or its mirror.
                    if (this.drawIndex == 0) {
                        this.startY = this.graphTop + this.graphHeight * (120 - this.currentDb) / 120.0f;
                        if (!this.rightToLeft) {
                            this.drawX = this.edgePadding;
                            this.endX = this.drawX + 5.0f;
                        } else {
                            this.drawX = ((float) this.viewWidth) - this.edgePadding;
                            this.endX = ((float) this.viewWidth) - (this.edgePadding + 5.0f);
                        }
                    } else {
                        // onDraw calls this once per pixel index, and drawIndex rises by one per
                        // drawn segment from 0. So index equals drawIndex whenever a segment is
                        // drawn, and segment k ends at edgePadding + (k + 1) * 5.
                        this.startY = this.prevY;
                        this.drawX = this.prevEndX;
                        if (!this.rightToLeft) {
                            this.endX = this.edgePadding + (index + 1) * 5;
                        } else {
                            this.endX = ((float) this.viewWidth) - (this.edgePadding + (index + 1) * 5);
                        }
                    }
                    this.prevEndX = this.endX;
                    // For example, db 90 with graphTop 110 and graphHeight 280 gives y = 110 + 280
                    // * 30 / 120 = 180.
                    this.endY = this.graphTop + this.graphHeight * (120 - this.currentDb) / 120.0f;
                    this.prevY = this.endY;
                    this.drawIndex++;
                    canvas.drawLine(this.drawX, this.startY, this.endX, this.endY, this.linePaint);
                }
            }
        }
    }

    // Big ticks with a time label every 8 s, small ticks every 2 s
    private void drawTimeTick(Canvas canvas, int i) {
        // Entry i holds i * 40 ms, so pixel i stands for (i - edgePadding) * 40 ms. edgePadding
        // 500 and i 700 give 8000 ms, which is a big tick with a label.
        this.currentTimeMs = (long) (this.timeList.get(i) - this.edgePadding * 40.0f);
        if (this.currentTimeMs % 8000 == 0) {
            if (!rightToLeft) {
                drawX = (float) i;
            } else {
                drawX = (float) (viewWidth - i);
            }
            // Ticks also fall at negative times in the leading padding, since Java's % gives 0
            // there, but labels appear only from 0 on.
            if (this.currentTimeMs >= 0) {
                canvas.drawText(FormatHelper.formatTime(Integer.valueOf((int) (this.currentTimeMs / 1000))), this.drawX, (float) this.labelY, this.textPaint);
            }
            canvas.drawLine(this.drawX, (float) this.bigTickTop, this.drawX, (float) this.bigTickBottom, this.bigTickPaint);
            canvas.drawLine(this.drawX, (float) this.bigBottomTickTop, this.drawX, (float) this.bigBottomTickBottom, this.bigTickPaint);
        } else if (this.currentTimeMs % 2000 == 0) {
            if (!rightToLeft) {
                drawX = (float) i;
            } else {
                drawX = (float) (viewWidth - i);
            }
            canvas.drawLine(drawX, (float) smallTickTop, drawX, (float) smallTickBottom, smallTickPaint);
            canvas.drawLine(drawX, (float) smallBottomTickTop, drawX, (float) smallBottomTickBottom, smallTickPaint);
        }
    }

    /**
     * Only the tick and text colours change with the theme; the curve colour is the same in both.
     */
    private void setTheme(boolean light) {
        if (light) {
            this.linePaint.setColor(getResources().getColor(R.color.my_spectrum_view_draw_paint));
            this.bigTickPaint.setColor(getResources().getColor(R.color.play_sound_view_white_scale_color));
            this.smallTickPaint.setColor(getResources().getColor(R.color.play_sound_view_white_scale_color));
            this.textPaint.setColor(getResources().getColor(R.color.play_sound_view_white_scale_text_color));
            return;
        }
        this.linePaint.setColor(getResources().getColor(R.color.my_spectrum_view_draw_paint));
        this.bigTickPaint.setColor(getResources().getColor(R.color.play_sound_view_black_scale_color));
        this.smallTickPaint.setColor(getResources().getColor(R.color.play_sound_view_black_scale_color));
        this.textPaint.setColor(getResources().getColor(R.color.play_sound_view_black_scale_text_color));
    }

    public void initPaints() {
        this.rightToLeft = DeviceUtils.isRtl(this.context);
        this.scaleStep = 5;
        this.availableWidth = (float) (DeviceUtils.getScreenWidth(this.context) - DeviceUtils.dpToPx(this.context, 32.0f));
        this.edgePadding = this.availableWidth / 2.0f;
        // Binding the handler to the main looper runs scrollTask on the UI thread, where the
        // scroll view is read and moved.
        this.handler = new Handler(this.context.getMainLooper());
        this.linePaint = new Paint();
        this.linePaint.setStrokeWidth(4.0f);
        this.bigTickPaint = new Paint();
        this.bigTickPaint.setStrokeWidth(2.0f);
        this.bigTickPaint.setAntiAlias(true);
        this.smallTickPaint = new Paint();
        this.smallTickPaint.setAntiAlias(true);
        this.smallTickPaint.setStrokeWidth(2.0f);
        this.textPaint = new Paint();
        this.textPaint.setTextSize((float) DeviceUtils.dpToPx(this.context, 13.0f));
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * In right-to-left layouts the offset counts from the other end, so it is turned into the
     * distance from the start side first.
     */
    public void updateScrollPosition(int i, int i2, int i3, int i4) {
        if (!this.rightToLeft) {
            this.scrollX = i;
        } else {
            this.scrollX = (this.viewWidth - ((int) this.availableWidth)) - i;
        }
        // Converts pixels to ms at 40 ms per pixel: scrollX 250 gives (int) 2500.0 * 4 = 10000.
        this.scrollPosition = ((int) ((((float) this.scrollX) / 100.0f) * 1000.0f)) * 4;
    }

    /**
     * light selects the light theme. The array is kept by reference and nothing is redrawn here.
     */
    public void setData(boolean light, String[] samples) {
        this.lightTheme = light;
        this.markData = samples;
        setTheme(light);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        int size = this.timeList.size();
        // Resetting here makes each frame rebuild the curve from its first sample.
        this.drawIndex = 0;
        // Pixel index i drives both the ticks and the curve, so a frame draws at most one curve
        // segment per pixel.
        for (int i = 0; i < size; i++) {
            drawTimeTick(canvas, i);
            drawDbCurve(canvas, i);
        }
    }

    @Override
    protected void onMeasure(int i, int i2) {
        // The width is the timeList size, one pixel per 40 ms entry; the parent's width spec is
        // not used.
        setMeasuredDimension((int) ((float) this.timeList.size()), i2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // At one pixel per dp, a height of 400 gives graphTop 110 and graphHeight 280 with labels
        // at y 20. Top ticks run 100 to 110 (big) and 104 to 110 (small), and bottom ticks 380 to
        // 390 (big) and 384 to 390 (small).
        super.onSizeChanged(w, h, oldw, oldh);
        int dpToPx = DeviceUtils.dpToPx(this.context, 10.0f);
        int dpToPx2 = DeviceUtils.dpToPx(this.context, 20.0f);
        int dpToPx3 = DeviceUtils.dpToPx(this.context, 16.0f);
        int dpToPx4 = DeviceUtils.dpToPx(this.context, 6.0f);
        this.viewWidth = w;
        this.graphHeight = ((h * 3) / 4) - dpToPx2;
        this.graphTop = (h / 4) + dpToPx;
        this.baselineY = this.graphTop + ((this.graphHeight * 3) / 4);
        this.labelY = dpToPx2;
        this.bigTickTop = this.graphTop - dpToPx;
        this.bigTickBottom = this.graphTop;
        this.bigBottomTickTop = h - dpToPx2;
        this.bigBottomTickBottom = h - dpToPx;
        this.smallTickTop = this.graphTop - dpToPx4;
        this.smallTickBottom = this.graphTop;
        this.smallBottomTickTop = h - dpToPx3;
        this.smallBottomTickBottom = this.bigBottomTickBottom;
    }

    /**
     * Scrolls to value / 4 px, mirrored in right-to-left layouts with the same formula as
     * updateScrollPosition. setHorizontalScrollView must have been called first.
     */
    public void setDefaultScaleValue(int value) {
        int x = value / 4;
        if (!rightToLeft) {
            this.scrollView.smoothScrollTo(x, 0);
        } else {
            this.scrollView.smoothScrollTo((this.viewWidth - ((int) this.availableWidth)) - x, 0);
        }
    }

    public void setHorizontalScrollView(MyHorizontalScrollView myHorizontalScrollView) {
        this.scrollView = myHorizontalScrollView;
        this.scrollView.setOnScrollListener(new MyHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrolled(int i, int i2, int i3, int i4) {
                // onScrolled and onTouchDown call scrollListener directly, so
                // setOnScrollListenerCallback must come first. updateScrollPosition then refreshes
                // scrollPosition for the next onScrolling.
                PlaySoundRecordView.this.scrollListener.onScrolled(i, i2, i3, i4);
                PlaySoundRecordView.this.updateScrollPosition(i, i2, i3, i4);
            }

            @Override
            public void onTouchDown() {
                PlaySoundRecordView.this.scrollListener.onScrollStarted();
            }

            @Override
            public void onScrollStateChanged(MyHorizontalScrollView.ScrollType scrollType) {
                if (scrollType == MyHorizontalScrollView.ScrollType.FLING || scrollType == MyHorizontalScrollView.ScrollType.TOUCH_SCROLL) {
                    if (PlaySoundRecordView.this.scrollListener != null) {
                        PlaySoundRecordView.this.scrollListener.onScrolling(PlaySoundRecordView.this.scrollPosition);
                    }
                    // Removing before posting keeps only one pending scrollTask, which restarts
                    // its polling 50 ms later.
                    PlaySoundRecordView.this.handler.removeCallbacks(PlaySoundRecordView.this.scrollTask);
                    PlaySoundRecordView.this.handler.postDelayed(PlaySoundRecordView.this.scrollTask, 50);
                } else if (scrollType == MyHorizontalScrollView.ScrollType.IDLE && PlaySoundRecordView.this.scrollListener != null) {
                    PlaySoundRecordView.this.scrollListener.onScrollIdle();
                }
            }
        });
    }

    public void setOnScrollListenerCallback(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    // The view is one pixel wide per entry, so the list length sets the scrollable width
    public void setTimeList(long j) {
        this.timeList.clear();
        int i2 = 0;
        int i3 = 0;
        try {
            // Length 1000 and edgePadding 500 give 2000 entries, the last holding 79960 ms.
            while (((float) i3) < ((float) j) + this.edgePadding * 2.0f) {
                this.timeList.add(Integer.valueOf(i2));
                i2 += 40;
                i3++;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        requestLayout();
    }

    public PlaySoundRecordView(Context context2, AttributeSet attributeSet) {
        super(context2, attributeSet);
        this.context = context2;
        initPaints();
    }

    public interface ScrollListener {
        void onScrolled(int i, int i2, int i3, int i4);

        void onScrollStarted();

        void onScrolling(int i);

        void onScrollIdle();
    }
}
