/*
 * ViewPager whose swipe gestures can be switched off, and which catches exceptions thrown while
 * drawing or handling touches instead of letting them propagate.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
	private boolean swipeEnabled = true; //swipe enabled initially

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public void setSwipeGestureEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }
    
    @Override
    public void draw(final Canvas canvas) {
    	try {
			super.draw(canvas);
		}
		catch(Exception e) { }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While swiping is disabled, neither touch interception nor touch handling reaches the
        // ViewPager, so touches never move between pages.
        if (this.swipeEnabled) {
        	try {
            return super.onInterceptTouchEvent(e);
        	}
			catch(Exception e1) {
				// An exception inside the pager's own handling is reported as an unhandled event.
				return false;
			}
        }
        return false;
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (this.swipeEnabled) {
        	try {
            return super.onTouchEvent(ev);
        	}
			catch(Exception e1) {
				return false;
			} 
        }
        return false;
    }
    
   

}
