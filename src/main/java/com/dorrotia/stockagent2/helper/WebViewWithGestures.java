/*
 * WebView that offers each touch event to an attached gesture detector first and falls back to its
 * own WebView handling when the detector doesn't consume the event.
 */
package com.dorrotia.stockagent2.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.GestureDetectorCompat;

public class WebViewWithGestures extends WebView
{
    public GestureDetectorCompat gestureDetector;

    /**
     * The two-argument constructor is the one used when the view is inflated from a layout.
     */
    public WebViewWithGestures(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // Only forwards to WebView; no scroll handling is added here.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // gestureDetector must be set before the first touch.
        // A consumed gesture never reaches the WebView's own handling.
        if (gestureDetector.onTouchEvent(event))
        {
            return true;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector)
    {
        this.gestureDetector = gestureDetector;
    }
}
