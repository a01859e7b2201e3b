/*
 * Shows a dialog with a SeekBar and a value label, working in one of three modes chosen by XML
 * attributes. The plain mode stores an int; the balance mode also pushes left and right volume to
 * PlayerService while the user drags; the percentage mode stores a string "sign;value;range" and
 * adds radio groups for range and sign. Values are loaded in onSetInitialValue and
 * onCreateDialogView, tracked in onProgressChanged, and written or rolled back in onDialogClosed.
 * The bar itself runs from 0 to max - min, and min is added back to get the value.
 */
package de.calbeto.musicfolderplayer;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements
    SeekBar.OnSeekBarChangeListener
{
  
  private String dialogMessage;
  private String unitSuffix;
  private String positiveLabel;
  private String negativeLabel;
  private String fullRangeLabel;
  private String limitedRangeLabel;
  private String sliderLabel;
  private SeekBar seekBar;
  
  /**
   * Value bounds and default; bar progress is always value minus min.
   */
  private int min, max, defaultValue;
  /**
   * Value at the moment the dialog opened, written back on cancel.
   */
  private int savedValue = 0;
  /**
   * Value as last set from the bar or from the persisted data.
   */
  private int currentValue;
  private TextView valueView;
  private TextView messageView;
  private Context context;
  private boolean sliderValueAsFontSize = false;
  
  /*****************************************
   * used for signed percentage selection    
   *****************************************/
  private String defaultValueString;
  /**
   * Raw persisted percentage string, e.g. "+;20;s": sign, number, then "s" for full range or "p"
   * for limited range.
   */
  private String persistedValue;

  /**
   * Switches persistence from int to string and adds the range and sign controls.
   */
  private boolean showPercentage = false;
  /**
   * When set, every bar move changes the player's channel volumes at once.
   */
  private boolean balance = false;
  private boolean positive = true;
  private boolean fullRange = true;
  private String signPrefix;


  /**
   * Custom flags come from the app's res-auto namespace and standard ones from the android
   * namespace; the fallbacks are default 5, max 99 and min 1. In percentage mode the default stays
   * a string for getPersistedString.
   */
  public SeekBarPreference(Context context, final AttributeSet attrs)
  {
    super(context, attrs);

    this.context = context;

    this.fullRangeLabel = " " + context.getString(R.string.unit_percent);  
    this.limitedRangeLabel = " " + context.getString(R.string.unit_units);  
    this.positiveLabel = context.getString(R.string.volume_positive);
    this.negativeLabel = context.getString(R.string.volume_negative);

    this.showPercentage = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "showPercentageAndDirection", false);
    this.balance = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "isBalancePreference", false);
    this.dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
    this.unitSuffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    this.sliderLabel = context.getString(R.string.help_textsize_label);
    
    if (showPercentage) {
        this.defaultValueString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
    } else {
        this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 5);
    }

    this.sliderValueAsFontSize = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "useSliderValueAsFontsize", false);
    this.max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 99);
    this.min = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "min", 1);
  }

  /**
   * Lowers one channel and keeps the other at full: -30 gives right 0.7 and left 1, 40 gives left
   * 0.6 and right 1, and 0 gives both 1.
   */
  static void applyBalance(int progress) {
    float left = 1;
    float right = 1;
    if (progress < 0) {
        right = (100 + progress) / 100.0f;
    } else 
    if (progress > 0) {
        left = (100 - progress) / 100.0f;
    }
      PlayerService.setPlayerVolume(left, right);
  }

  @Override
  protected void onBindDialogView(View view)
  {
    super.onBindDialogView(view);
  }

  @Override
  protected View onCreateDialogView()
  {
    final ScrollView scrollView = new ScrollView(context);

    if (showPercentage) {
      persistedValue = getPersistedString(defaultValueString);
      // Only a string with exactly three parts changes the state, e.g. "-;5;p" gives negative, 5
      // and limited range with max 9; anything else keeps the current fields, and a non-numeric
      // middle part keeps currentValue.
      String fragments[] = persistedValue.split(";");

      if (fragments.length == 3) {
        positive = fragments[0].equals("-") ? false : true; 
        // "p" selects the limited range with max 9; any other value means full range, max 99.
        fullRange = fragments[2].equals("p") ? false : true; 
        unitSuffix = fullRange ? fullRangeLabel : limitedRangeLabel;
        max = fullRange ? 99 : 9;
        try {
            currentValue = Integer.parseInt(fragments[1]);
        } catch (NumberFormatException f) {
            // ignore
        }
      }

    } else {
      // Both values are set from storage, so a cancel restores what was shown when the dialog
      // opened.
      savedValue = currentValue = getPersistedInt(defaultValue);
    }

    final LinearLayout layoutMain = new LinearLayout(context);//our base layout
    layoutMain.setOrientation(LinearLayout.VERTICAL);
    layoutMain.setPadding(6,6,6,6);

    messageView = new TextView(context);
    // The message view joins the layout only when a message was given in XML.
    if (dialogMessage != null) {
	messageView.setText(dialogMessage);	  
      layoutMain.addView(messageView);//add text
    }

    if (showPercentage) 
    {
          final RadioGroup spinnerRadioRange = new RadioGroup(context);
          spinnerRadioRange.setLayoutParams(new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
          spinnerRadioRange.setOrientation(LinearLayout.HORIZONTAL);
          final RadioButton spinnerFullRange = new RadioButton(context);
          spinnerFullRange.setTextSize(14f);
          spinnerFullRange.setText(this.fullRangeLabel);
          spinnerRadioRange.addView(spinnerFullRange);
          final RadioButton spinnerLimitedRange = new RadioButton(context);
          spinnerLimitedRange.setTextSize(14f);
          spinnerLimitedRange.setText(this.limitedRangeLabel);
          spinnerRadioRange.addView(spinnerLimitedRange);
      
          layoutMain.addView(spinnerRadioRange);      

          if (fullRange) {
              spinnerFullRange.setChecked(true);
              spinnerLimitedRange.setChecked(false);
          } else {
              spinnerFullRange.setChecked(false);
              spinnerLimitedRange.setChecked(true);
          }
      
          // The bar listener is detached while max and progress change, so onProgressChanged does
          // not fire for in-between values; with min 1 the full range gives a bar from 0 to 98.
          spinnerFullRange.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  fullRange = true;
                  unitSuffix = fullRangeLabel;
                  max = fullRange ? 99 : 9 ;
          seekBar.setOnSeekBarChangeListener(null);
                  seekBar.setMax(max - min);
                  seekBar.setProgress(currentValue - min);
          seekBar.setOnSeekBarChangeListener(SeekBarPreference.this);
                  valueView.setText(currentValue + unitSuffix);
              }            
          });
      
          spinnerLimitedRange.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  fullRange = false;
                  unitSuffix = limitedRangeLabel;                  
                  max = fullRange ? 99 : 9 ;
          seekBar.setOnSeekBarChangeListener(null);
                  seekBar.setMax(max - min);
                  // Clamps the value to the limited maximum before moving the bar, e.g. 25 becomes
                  // 9 with progress 8.
                  if (currentValue > 9) {
                      currentValue = 9;
                  }
                  seekBar.setProgress(currentValue - min);
          seekBar.setOnSeekBarChangeListener(SeekBarPreference.this);
                  valueView.setText(currentValue + unitSuffix);
              }            
          });
          
        final RadioGroup spinnerRadioSign = new RadioGroup(context);
        spinnerRadioSign.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        spinnerRadioSign.setOrientation(LinearLayout.HORIZONTAL);
        final RadioButton spinnerNegative = new RadioButton(context);
        spinnerNegative.setTextSize(14f);
        spinnerNegative.setText(this.negativeLabel);
        spinnerRadioSign.addView(spinnerNegative);
        final RadioButton spinnerPositive = new RadioButton(context);
        spinnerPositive.setTextSize(14f);
        spinnerPositive.setText(this.positiveLabel);
        spinnerRadioSign.addView(spinnerPositive);
    
        if (positive) {
            spinnerPositive.setChecked(true);
            spinnerNegative.setChecked(false);
        } else {
            spinnerPositive.setChecked(false);
            spinnerNegative.setChecked(true);            
        }
    
        // Sign buttons only set flags; the value label is redrawn without any sign.
        spinnerPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive = true;
                signPrefix = "+ ";
                valueView.setText(unitSuffix == null ? currentValue + "" : currentValue + unitSuffix);
            }            
        });
    
        spinnerNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive = false;
                signPrefix = "- ";
                valueView.setText(unitSuffix == null ? currentValue + "" : currentValue + unitSuffix);
            }            
        });
        
        layoutMain.addView(spinnerRadioSign);      
    }

    // The label is created before the dialog can show, so the radio listeners above always find it
    // set.
    valueView = new TextView(context);
    valueView.setGravity(Gravity.CENTER_HORIZONTAL);
    valueView.setTextSize(20);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutMain.addView(valueView, params);//add text

    seekBar = new SeekBar(context);
    seekBar.setMax(max-min);
    // E.g. min 1, max 99 and value 20 give progress 19 on a bar of 98.
    seekBar.setProgress(currentValue-min);
    seekBar.setOnSeekBarChangeListener(this);
    layoutMain.addView(seekBar, 
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));//add seekBar

    if (showPercentage) {        
        valueView.setText(unitSuffix == null ? currentValue + "" : currentValue + unitSuffix);
    } else {            
    if (sliderValueAsFontSize) {
        // In font-size mode the label shows the slider caption followed by the number.
        valueView.setText(sliderLabel + " " + currentValue);
    } else {        
        valueView.setText(unitSuffix == null ? currentValue + "" : currentValue + unitSuffix);
    }
    }


    scrollView.addView(layoutMain);
    return scrollView;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    if (showPercentage) {
        // A cancel writes back the string loaded at open; OK builds a new one, e.g. "+;20;s". Both
        // paths persist and notify the listener, and "s" or "p" matches the parse, where anything
        // other than "p" means full range.
        String toPersist = persistedValue;
        if (positiveResult && shouldPersist()) {
            toPersist = (positive ? "+" : "-") + ";" + currentValue + ";" + (fullRange ? "s" : "p");
        }
      persistString(toPersist);
        callChangeListener(toPersist);
    } else {

        // In int mode nothing is written or announced unless the preference persists.
        if (!shouldPersist()) {
          return;
        }
        
    int persistValue;
    
    if (positiveResult) {
        persistValue = currentValue;
        persistInt(persistValue);
        callChangeListener(persistValue);
    } else {
        // A cancel restores the value from when the dialog opened and, for balance, re-applies it
        // to undo the live volume changes made while dragging.
        persistValue = savedValue;
        persistInt(persistValue);
        callChangeListener(persistValue);
        if (balance) {
            applyBalance(persistValue);
        }
    }
  }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Turns bar progress back into a value, e.g. 19 + min 1 = 20.
    progress = progress + min;
    String t = String.valueOf(progress);
    currentValue = progress;
    
    if (balance) {
        applyBalance(progress);    
        valueView.setText(unitSuffix != null ? t + unitSuffix : t);
    } else
    if (showPercentage) {
        valueView.setText(unitSuffix == null ? currentValue + "" : t + unitSuffix);
    } else {            
    if (sliderValueAsFontSize) {
        valueView.setText(sliderLabel + " " + progress);
        // The label also grows or shrinks to the chosen size as a preview.
        valueView.setTextSize(progress);
    } else {        
        valueView.setText(unitSuffix != null ? t + unitSuffix : t);
    }
    }
  }

  /**
   * A restore reads storage; otherwise the framework's default object is used, which must be a
   * String in percentage mode and an Integer in int mode for these casts.
   */
  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj)
  {
    super.onSetInitialValue(restoreValue, defaultValueObj);
    if (showPercentage) {
        if (restoreValue) {
            persistedValue = getPersistedString(defaultValueString);
        } else {
            persistedValue = (String)defaultValueObj;
        }
    } else {
    if (restoreValue)
    {
      // A non-persisting preference restores to 0.
      savedValue = shouldPersist() ? getPersistedInt(defaultValue) : 0;
      currentValue = savedValue;
    }
    else
    {
      currentValue = (int) defaultValueObj;
      savedValue = currentValue;
    }
  }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
