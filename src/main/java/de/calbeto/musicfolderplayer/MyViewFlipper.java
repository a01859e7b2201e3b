/*
 * ViewFlipper whose measured size can be capped by optional width and height bounds, and which
 * stops flipping when detaching from the window throws.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

public class MyViewFlipper extends ViewFlipper {
	/**
	 * Zero, the default, or any negative value means no bound.
	 */
	private int boundedHeight;
	private int boundedWidth;
	
	public MyViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		}
		catch(Exception e) { // stop flipping if detaching fails
			try {
				this.stopFlipping();
			} catch (Exception e2) {}
		}
	}
	

    public void setBoundedHeight(int height) {
        this.boundedHeight = height;
    }

    public void setBoundedWidth(int width) {
        this.boundedWidth = width;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int wSpec;
        int hSpec;

        // A bound applies only when it is below the offered size, and it keeps the offered mode.
        // For example, boundedWidth 300 turns AT_MOST 500 into AT_MOST 300, while an offer of 200
        // passes through unchanged, as does an UNSPECIFIED spec of size 0.
        if (boundedWidth > 0 && boundedWidth < width) {
            wSpec = View.MeasureSpec.makeMeasureSpec(boundedWidth, View.MeasureSpec.getMode(widthMeasureSpec));
        }
        else
            wSpec = widthMeasureSpec;
        if (boundedHeight > 0 && boundedHeight < height) {
            hSpec = View.MeasureSpec.makeMeasureSpec(boundedHeight, View.MeasureSpec.getMode(heightMeasureSpec));
        }
        else
            hSpec = heightMeasureSpec;

        super.onMeasure(wSpec, hSpec);
    }
}
