package com.dorrotia.stockagent2.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import gesture.FlingGestureDetector;

public class WebViewWithGestures extends WebView
{
    public FlingGestureDetector gestureDetector;

    public WebViewWithGestures(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // gestureDetector must be set, with an impl of type DetectorImpl, before the first touch.
        // A consumed gesture never reaches the WebView's own handling.
        if (((FlingGestureDetector.DetectorImpl) gestureDetector.impl).detector.onTouchEvent(event))
        {
            return true;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    public void setGestureDetector(FlingGestureDetector gestureDetector)
    {
        this.gestureDetector = gestureDetector;
    }
}
