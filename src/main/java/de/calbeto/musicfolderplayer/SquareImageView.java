package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view kept square.
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SquareImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Failures are swallowed, leaving the measured size unset for this pass.
        try 
        {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    
            boolean widthFixed = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
            boolean heightFixed = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
    
            final int size;
            // Exactly one EXACTLY dimension wins; otherwise the smaller size is used. Example:
            // exact 200 width with AT_MOST 500 height gives 200x200.
            if (widthFixed ^ heightFixed) {
                // One of the sizes is fixed - set view to that value
                size = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? widthSize : heightSize;
            } else {
                // Both or neither size is fixed - set view to the smallest one
                size = Math.min(widthSize, heightSize);
            }
    
            setMeasuredDimension(size, size);
        } catch (Exception e) {
            // measuring failures are ignored
        }
    }
}
