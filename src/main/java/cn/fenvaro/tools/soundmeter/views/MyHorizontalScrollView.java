/*
 * Tracks scroll state for a horizontal scroll view. Each finger move reports TOUCH_SCROLL. On
 * release, a 50 ms polling runnable reports FLING until scrollX stops changing, then IDLE. Every
 * offset change and each finger down also go to the single registered listener. The touch path and
 * the runnable share the handler, the last polled position and the state.
 */
package cn.fenvaro.tools.soundmeter.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
    /**
     * Bound to the looper of the thread that builds the view.
     */
    private Handler handler = new Handler();
    private OnScrollListener scrollListener = null;
    /**
     * Starting far from any real offset makes the first poll after the first release report FLING
     * at least once.
     */
    private int lastScrollX = -9999999;
    private ScrollType scrollType = ScrollType.IDLE;
    /**
     * After release, reports FLING while scrollX keeps changing and IDLE at the first check where
     * it has not moved. It reposts itself every 50 ms, so frames can move the scroll between
     * checks.
     */
    private Runnable scrollChecker = new Runnable() {
        public void run() {
            // 滚动位置没有变化，认为滚动已停止
            if (getScrollX() == lastScrollX) {
                // 修改为滚动停止状态
                scrollType = ScrollType.IDLE;
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(scrollType);
                }
                // This also clears any other queued copies, such as one posted by an earlier
                // release.
                handler.removeCallbacks(this);// 移除定时
                return;
            }
            scrollType = ScrollType.FLING;// 滚动状态（惯性状态）
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(scrollType);
            }
            lastScrollX = getScrollX();// 记录当前位置，下次检查时比较
            handler.postDelayed(this, 50);
        }
    };

    public MyHorizontalScrollView(Context context) {
        this(context, null);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollListener != null) {
                    scrollListener.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scrollType = ScrollType.TOUCH_SCROLL;
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(scrollType);
                }
                // Cancelling pending polls keeps a running checker from overwriting TOUCH_SCROLL
                // with FLING or IDLE during a drag.
                handler.removeCallbacks(scrollChecker);
                break;
            case MotionEvent.ACTION_UP:
                // 启动检查
                handler.post(scrollChecker);
                break;
        }
        // Every event still reaches HorizontalScrollView, which performs the actual scrolling and
        // fling.
        return super.onTouchEvent(ev);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }

    /**
     * 自定义滚动监听器.
     */
    public interface OnScrollListener {
        /**
         * 滚动监听
         */
        void onScrolled(int l, int t, int oldl, int oldt);

        /**
         * 触摸监听
         *
         */
        void onTouchDown();

        /**
         * 滚动状态监听
         *
         */
        void onScrollStateChanged(ScrollType scrollState);
    }

}
