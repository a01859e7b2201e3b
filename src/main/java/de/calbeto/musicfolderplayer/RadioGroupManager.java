/*
 * Keeps buttons that sit in different parents behaving as one radio group. Any button must be
 * registered before select can uncheck it.
 */
package de.calbeto.musicfolderplayer;

import android.view.View;
import android.view.ViewParent;
import android.widget.RadioGroup;

import com.rey.material.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class RadioGroupManager {
	
	 private List<RadioButton> buttons = new ArrayList<RadioButton>();
	 
	    public void register(final RadioButton button) {        
	        buttons.add(button);
	    }
	 
	    /**
	     * A button whose parent is exactly a RadioGroup is cleared through clearCheck, and any
	     * other button is unchecked directly. The view is then checked only if its class is
	     * exactly RadioButton.
	     */
	    public void select(final View view) {
	        for (RadioButton b : buttons) {
	            ViewParent parent = b.getParent();
	            if (parent.getClass().equals(RadioGroup.class)) {
	                ((RadioGroup)parent).clearCheck();
	            } else {
	                b.setChecked(false);
	            }
	        }
	        if (view.getClass().equals(RadioButton.class))
	            ((RadioButton)view).setChecked(true);
	    }

}
