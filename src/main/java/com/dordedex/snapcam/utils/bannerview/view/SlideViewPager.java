/*
 * A ViewPager whose swiping can be switched off with noScroll, which is on by default. Page
 * changes made in code through setCurrentItem still work.
 */
package com.dordedex.snapcam.utils.bannerview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class SlideViewPager extends ViewPager {

    public boolean noScroll = true;

    public SlideViewPager(@NonNull Context context) {
        super(context);
    }

    public SlideViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean b) {
        this.noScroll = b;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // When swiping is blocked, returning false lets touches reach the child pages instead of
        // being taken for paging.
        if (!noScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // When swiping is blocked, returning true consumes the event without passing it to
        // ViewPager, so no drag or fling moves the page.
        if (!noScroll) {
            return super.onTouchEvent(ev);
        } else {
            return true;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);

    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
