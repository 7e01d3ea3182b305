/*
 * Draws a 4 px border along the four edges of the view in a colour fixed at construction, using
 * the size that onSizeChanged stores.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.fenvaro.tools.soundmeter.R;

public class MarkListBgView extends View {
    private final Paint borderPaint = new Paint();

    private int viewWidth;
    private int viewHeight;


    public MarkListBgView(Context context) {
        this(context, null);
    }

    public MarkListBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(getResources().getColor(R.color.my_spectrum_view_outside_axis));
        borderPaint.setStrokeWidth(4f);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制上边框
        canvas.drawLine(0, 0, viewWidth, 0, borderPaint);
        //绘制左边框
        canvas.drawLine(0, 0, 0, viewHeight, borderPaint);
        //绘制下边框
        canvas.drawLine(0, viewHeight, viewWidth, viewHeight, borderPaint);
        //绘制右边框
        canvas.drawLine(viewWidth, 0, viewWidth, viewHeight, borderPaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw reads these stored values; before the first size change both are 0, so the border
        // collapses to a point.
        viewWidth = w;
        viewHeight = h;
    }


    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        // 监听器不被保存
    }

    /**
     * The interface declares no methods.
     */
    public interface OnSizeChangeListener {
    }
}
