// Stands in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout: a FrameLayout whose
// downward pull on its child, while the child is at its top, calls the refresh listener.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Detects the pull only: the child is not moved and no spinner shows, unlike the library, which
 * drags a progress circle with the finger.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownY;
    private final int mTouchSlop;
    private final float mTriggerDistance;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    // Only the state is kept; no spinner is drawn.
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    // The spinner colours are accepted and not used, as no spinner is drawn.
    public void setColorSchemeResources(int... colorResIds) {
    }

    public void setProgressBackgroundColorSchemeResource(int colorRes) {
    }

    private boolean canChildScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }

    // A pull starts once the finger moves down past the touch slop while the child is at its top;
    // from then on the events come here, and a release past the trigger distance refreshes.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onTouchEvent(ev) && mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mRefreshing && !canChildScrollUp() && ev.getY() - mDownY > mTouchSlop)
                    mDragging = true;
                break;
            case MotionEvent.ACTION_UP:
                // The release needs only 64dp below the down point; the library halves the drag
                // beyond the slop, so it needs about twice that.
                if (mDragging && ev.getY() - mDownY > mTriggerDistance) {
                    mRefreshing = true;
                    if (mListener != null)
                        mListener.onRefresh();
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return true;
    }
}
