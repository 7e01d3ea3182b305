/*
 * setSoundFile takes a recording's per-frame gains, finds their maximum and asks for a redraw.
 * onDraw then maps the frames onto pixel columns and draws one vertical line per column.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.R;
import utils.SoundFile;

/**
 * Draws a whole recording's loudness as a waveform across the view's width: each column shows the
 * loudest frame gain that falls into it, mirrored around the middle line, scaled to the loudest
 * frame of the recording.
 */
public class ShareAudioThumbnailView extends View {
    private final Paint linePaint = new Paint();
    private int[] frameGains;
    /**
     * The largest gain of the current file; it is 0 when there is no file or every gain is 0, and
     * then nothing is drawn.
     */
    private int maxGain;

    public ShareAudioThumbnailView(Context context) {
        this(context, null);
    }

    public ShareAudioThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(1f);
        linePaint.setColor(getResources().getColor(R.color.sound_meter_theme_01_amplitude_line));
    }

    public void setSoundFile(SoundFile soundFile) {
        frameGains = soundFile == null ? null : soundFile.getFrameGains();
        maxGain = 0;
        if (frameGains != null) {
            for (int gain : frameGains) {
                maxGain = Math.max(maxGain, gain);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (frameGains == null || frameGains.length == 0 || maxGain == 0 || width == 0) {
            return;
        }
        float middle = height / 2f;
        int frames = frameGains.length;
        for (int x = 0; x < width; x++) {
            // Column x covers frames from x*frames/width up to but excluding (x+1)*frames/width,
            // computed in long so the product does not overflow. For example, 1000 frames on 400
            // px gives column 1 frames 2 to 4.
            int from = (int) ((long) x * frames / width);
            // With fewer frames than pixels, to is forced to from+1, so each column still shows a
            // frame; for example, 100 frames on 400 px repeat each frame over 4 columns.
            int to = Math.max(from + 1, (int) ((long) (x + 1) * frames / width));
            int gain = 0;
            for (int i = from; i < to && i < frames; i++) {
                gain = Math.max(gain, frameGains[i]);
            }
            // The half-height is relative to the recording's maximum and is at least 0.5 px, so
            // quiet columns still show a line. For example, gain 50 of a maximum 100 in a 200 px
            // view gives half 50, a line from 50 to 150.
            float half = Math.max(0.5f, middle * gain / maxGain);
            canvas.drawLine(x, middle - half, x, middle + half, linePaint);
        }
    }
}
