/*
 * Scrolls a single line of text horizontally in a loop, like a marquee. startScroll starts a
 * linear Scroller from scrollOffset across the rest of the distance, which is the view width plus
 * the measured text width. When a pass ends, computeScroll calls restartScroll, which moves the
 * start one view width to the left of the origin so the text enters again from the right. The idle
 * flag stops a second pass from starting while one is running.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatTextView;

public class ScrollTextView extends AppCompatTextView
{
  
  /**
   * Null until the first startScroll, so computeScroll does nothing before then; a new one is
   * created for every pass.
   */
  private Scroller scroller;
  public boolean forceFocus = false;
  /**
   * Milliseconds for a pass over the full distance; shorter passes get a proportional share.
   */
  private int rndDuration = 12000;
  
  /**
   * Starting scroll x: 0 for the first pass, then minus the view width for every repeat.
   */
  private int scrollOffset = 0;
  private boolean idle = true;
  
  public ScrollTextView(Context context)
  {    
    this(context, null);
    
    // Single line with no ellipsis, so the full text is laid out and can scroll past.
    setSingleLine();    
    setEllipsize(null);    
  }

  public ScrollTextView(Context context, AttributeSet attrs)
  {
    this(context, attrs, android.R.attr.textViewStyle);
    
    setSingleLine();    
    setEllipsize(null);    
  }

  public ScrollTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    setSingleLine();    
    setEllipsize(null);    
  }
  
  /**
   * Measures the text's pixel width with the view's paint; e.g. a 300 px view and 500 px of text
   * give 800.
   */
  private int computeScrollDistance() 
  {
    TextPaint paint = getPaint();
    Rect bounds = new Rect();

    String text = getText().toString();
    paint.getTextBounds(text, 0, text.length(), bounds);

    // (view width + text width)
    return getWidth() + bounds.width();
  }

  @Override
  public void computeScroll() 
  {
    super.computeScroll();
    
    if (scroller == null)
    {
        return;
    }

    // The framework calls computeScroll while drawing, so a finished pass is noticed on the next
    // frame and the next one starts.
    if (scroller.isFinished() && (!idle)) 
    {
        restartScroll();
    }
  }

  public void startScroll()
  {
    if (!idle) return;
    
    setHorizontallyScrolling(true);

    Context context = getContext();
        
    scroller = new Scroller(context, new LinearInterpolator());
    setScroller(scroller);

    int scrollingLen = computeScrollDistance();
    // Distance left from the offset: the first pass gives 800 - 300 = 500, and a repeat with
    // offset -300 gives 800 - 0 = 800.
    int x = scrollingLen - (getWidth() + scrollOffset);
    // Scales the duration by the share of the full distance, e.g. 12000 * 500 / 800 = 7500 ms.
    int duration = new Double(rndDuration * x *1.0/scrollingLen).intValue();
        
    setVisibility(VISIBLE);        
    scroller.startScroll(scrollOffset, 0, x, 0, duration);
    invalidate();
    
    idle = false;
  }

  public void restartScroll()
  {
    scrollOffset = (-1) * getWidth();
    idle = true;

    startScroll();
  }

  public int getRndDuration() 
  {
    return rndDuration;
  }

  @Override
  public boolean isFocused() 
  {
    // forceFocus makes the view report focus whatever its real focus state is.
    return forceFocus ? true : super.isFocused();
  }

  public void setRndDuration(int rndDuration) 
  {
    this.rndDuration = rndDuration;
  }
}
