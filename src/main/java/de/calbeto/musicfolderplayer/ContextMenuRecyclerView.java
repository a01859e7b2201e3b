/*
 * RecyclerView that gives context menus the adapter position of the long-pressed row.
 * showContextMenuForChild stores a PositionMenuInfo, and getContextMenuInfo then hands that stored
 * object to the menu callbacks.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {

	  public static class PositionMenuInfo implements ContextMenu.ContextMenuInfo {

	        public final int position;

	        public PositionMenuInfo(int position, long id) {
	            this.position = position;
	        }
	    }

	    /**
	     * Holds the info of the latest long press; it is null until the first one and is never
	     * cleared afterwards.
	     */
	    private PositionMenuInfo menuInfo;

	    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    @Override
	    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
	        return menuInfo;
	    }
	    
	    @Override
	    public boolean showContextMenuForChild(View originalView) {
	        // A child that is not bound to an adapter item yields a negative position, and then no
	        // menu opens.
	        final int longPressPosition = getChildAdapterPosition(originalView);
	        if(longPressPosition>=0) { // Holen Sie sich die Position des Elements an der Position
	            final long longPressId = getAdapter().getItemId(longPressPosition);
	            menuInfo = new PositionMenuInfo(longPressPosition, longPressId);
	            return super.showContextMenuForChild(originalView);
	        }   
	        return false;
	    }    	

	

}
