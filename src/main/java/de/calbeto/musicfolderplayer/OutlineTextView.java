/*
 * Text view that paints its text twice per frame: first as a stroke in strokeColor and
 * strokeWidth, then filled in its normal color on top, which gives outlined text.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class OutlineTextView extends ScrollTextView {

	private int strokeWidth;
	private int strokeColor;
	
	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public OutlineTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public OutlineTextView(Context context) {
	    super(context);
	}
	
	public void setStrokeWidth(int width) {
		this.strokeWidth = width;
	}
	
	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	@Override
	protected boolean onSetAlpha (int alpha) {
		return false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The normal color is saved before the stroke pass so the fill pass can restore it, and
		// the paint's style and width are reset afterwards.
		int cc = getTextColors().getDefaultColor();
		
		// draw the outline first, then the filled text on top
		setTextColor(strokeColor);
		getPaint().setStrokeWidth(strokeWidth);
		getPaint().setStyle(Paint.Style.STROKE);
		super.onDraw(canvas);

		setTextColor(cc);
		getPaint().setStrokeWidth(0);
		getPaint().setStyle(Paint.Style.FILL);
		super.onDraw(canvas);
	}
}
