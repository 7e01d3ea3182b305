/*
 * Behaves as a plain ScrollView but notifies one registered callback each time a finger lifts.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private OnTouchEventCallBack touchCallback;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // The callback runs before super.onTouchEvent, so it fires before ScrollView handles
            // this release or starts a fling.
            if (touchCallback != null) {
                touchCallback.onTouchUp();
            }
        }
        // ScrollView's own result is returned unchanged, so event consumption is not altered.
        return super.onTouchEvent(ev);
    }

    public void setOnTouchEventCallBack(OnTouchEventCallBack callback) {
        touchCallback = callback;
    }

    public interface OnTouchEventCallBack {
        void onTouchUp();
    }
}
