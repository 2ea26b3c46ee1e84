/*
 * Stores an integer preference edited with a seek bar; the range, step, display divider and unit
 * labels come from XML attributes. One SeekBar built in the constructor is moved into each view
 * the list binds, and updateView fills the texts and sets the progress. User moves go through
 * onProgressChanged, which clamps and snaps the value, asks the change listener, persists it and
 * notifies an optional SeekbarChangeListener. Releasing the thumb or calling setValue calls
 * notifyChanged, so the list binds the view again.
 */
package com.sylario.phs.Preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylario.phs.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private final String TAG=getClass().getName();

	private static final String ANDROIDNS="http://schemas.android.com/apk/res/android";
	private static final String ENGIMNS="http://sylario.eu/android";
	/**
	 * Used by onGetDefaultValue when the default attribute gives no integer.
	 */
	private static final int DEFAULT_VALUE=50;

	private int mMaxValue=100;
	private int defaultValue;
	private int mMinValue=0;
	private int mInterval=1;
	private int mCurrentValue;
	private int mDivider=1;
	private String mUnitsLeft="";
	private String mUnitsRight="";
	private SeekBar mSeekBar;
	private SeekbarChangeListener seekbarChangeListener=null;
	/**
	 * Stays false until the first onBindView ends. Until then onProgressChanged ignores callbacks,
	 * both from before any view exists, when mStatusText is still null, and from the progress set
	 * inside the first updateView.
	 */
	private boolean first_binded=false;

	private TextView mStatusText;

	public SeekBarPreference(Context context, AttributeSet attrs) { 	
		super(context,attrs); 
		initPreference(context, attrs);
	}
	
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPreference(context, attrs);
	}

	private void initPreference(Context context, AttributeSet attrs) {
		setValuesFromXml(attrs);
		// Built with the preference's own attributes, so XML settings meant for the bar apply to
		// it too; the max is replaced just below.
		mSeekBar=new SeekBar(context,attrs);
		mSeekBar.setOnSeekBarChangeListener(this);
		// Progress runs from 0 to max minus min and is shifted by min when read. With min 10 and
		// max 60 the bar has 50 steps, and progress 20 means 30.
		mSeekBar.setMax(mMaxValue-mMinValue);
	}

	private void setValuesFromXml(AttributeSet attrs) {
		mMaxValue=attrs.getAttributeIntValue(ANDROIDNS,"max",100);
		mMinValue=attrs.getAttributeIntValue(ENGIMNS,"min",0);
		
		mDivider=attrs.getAttributeIntValue(ENGIMNS,"divider",1);
		

		mUnitsLeft=getAttributeStringValue(attrs,ENGIMNS,"unitsLeft","");
		String u=getAttributeStringValue(attrs,ENGIMNS,"units","");
		// The plain units attribute serves only as the fallback for unitsRight.
		mUnitsRight=getAttributeStringValue(attrs,ENGIMNS,"unitsRight",u);
		
		try	{
			String newInterval=attrs.getAttributeValue(ENGIMNS,"interval");
			// A non-numeric interval is logged and the step stays at 1.
			if(newInterval!=null)
				mInterval=Integer.parseInt(newInterval);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Invalid interval value",e);
		}
	}

	private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
		String value=attrs.getAttributeValue(namespace,name);
		if(value==null)
			value=defaultValue;

		return value;
	}

	@Override 
	protected View onCreateView(ViewGroup parent) { 
		super.onCreateView(parent); 
		RelativeLayout layout=null; 

		try
		{
			LayoutInflater mInflater=(LayoutInflater)getContext(). 
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout=(RelativeLayout)mInflater.inflate(
					R.layout.seek_bar_preference,parent,false); 
		} 
		catch(Exception e) 
		{ 
			Log.e(TAG,"Error creating seek bar preference",e); 
		} 

		return layout; 
	} 

	@Override 
	public void onBindView(View view) {
		super.onBindView(view);

		try
		{
			// move our seekbar to the new view we've been given
			ViewParent oldContainer = mSeekBar.getParent();
			ViewGroup newContainer=(ViewGroup)view.findViewById(R.id.seekBarPrefBarContainer);

			// The bar is moved only when it is not already in this container, because a view can
			// have only one parent.
			if(oldContainer!=newContainer)
			{
				// remove the seekbar from the old view
				if(oldContainer!=null)
				{
					((ViewGroup)oldContainer).removeView(mSeekBar);
				}
				// remove the existing seekbar (there may not be one) and add ours
				newContainer.removeAllViews();
				newContainer.addView(mSeekBar,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG,"Error binding view: "+ex.toString());
		}		

		// the seek bar follows the enabled state of the preference
		mSeekBar.setEnabled(isEnabled());

		updateView(view);
		
		first_binded=true;
	}

	protected void updateView(View view)
	{

		try
		{

			RelativeLayout layout=(RelativeLayout)view;

			mStatusText=(TextView)layout.findViewById(R.id.seekBarPrefValue);
			// The stored value is divided for display: 125 with divider 10 shows 12.5.
			mStatusText.setText(String.valueOf(((double)mCurrentValue)/mDivider));
			mStatusText.setMinimumWidth(30);

			mSeekBar.setProgress(mCurrentValue-mMinValue);

			TextView unitsRight=(TextView)layout.findViewById(R.id.seekBarPrefUnitsRight);
			unitsRight.setText(mUnitsRight);
			
			TextView unitsLeft=(TextView)layout.findViewById(R.id.seekBarPrefUnitsLeft);
			unitsLeft.setText(mUnitsLeft);
			
		}
		catch(Exception e)
		{
			Log.e(TAG,"Error updating seek bar preference",e);
		}
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) 
	{ 
		if(!first_binded)
			return;
		// Progress is turned back into a value and snapped to the interval, counted from 0 and not
		// from min, and never above max. With interval 5, value 12 becomes round(2.4)*5 = 10.
		int newValue = value + mMinValue; 

		if(newValue > mMaxValue) 
			newValue = mMaxValue; 
		else if(newValue < mMinValue) 
			newValue = mMinValue; 
		else if(mInterval != 1 && newValue % mInterval != 0) 
			newValue = Math.min(Math.round(((float)newValue)/mInterval)*mInterval, mMaxValue); 

		// change rejected, revert to the previous value 
		if(!callChangeListener(newValue)){ 
			seek.setProgress(mCurrentValue-mMinValue); return; 
		}

		mCurrentValue = newValue; 

		mStatusText.setText(String.valueOf(((double)newValue)/mDivider)); 
		// Each accepted step is written at once, not only when the thumb is released.
		persistInt(newValue);
		
		if (seekbarChangeListener!=null)
			seekbarChangeListener.onChange();
	}

	public void onStartTrackingTouch(SeekBar seek){}
	
	public void onStopTrackingTouch(SeekBar seek){
		// notifyChanged makes the list bind again, which runs onBindView and refreshes the labels
		// and the bar.
		notifyChanged();
	}

	@Override 
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		defaultValue=ta.getInt(index,DEFAULT_VALUE);

		return defaultValue;
	}

	@Override 
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		if(restoreValue) {
			// The fallback is the current field, which is 0 unless it was set earlier.
			mCurrentValue = getPersistedInt(mCurrentValue); 
		}
		else { 
			int temp = 0; 
			try 
			{ 
				// A default that is not an Integer is logged, and 0 is stored instead.
				temp = (Integer)defaultValue; 
			} 
			catch(Exception ex) 
			{ 
				Log.e(TAG,"Invalid default value: "+defaultValue.toString()); 
			}

			persistInt(temp); 
			mCurrentValue=temp; 
		} 
	}
	
	public void setValue(int value) {
		
		if (value > mMaxValue)
			mCurrentValue=mMaxValue;
		else if(value < mMinValue)
			mCurrentValue = mMinValue;
		else 
			mCurrentValue=value; 
		
		// Clamps to min..max without snapping and does not persist here. The argument of
		// onStopTrackingTouch is unused; it only triggers the rebind in which updateView moves the
		// bar. If the progress changes, onProgressChanged then stores the value.
		onStopTrackingTouch(null);

	}

	public int getDefaultValue() {
		
		// Holds what onGetDefaultValue last read, or 0 if it has not run.
		return defaultValue;
		
	}
	
	public void setSeekbarChangeListener(SeekbarChangeListener s) {
		
		seekbarChangeListener=s;
		
	}
	
	public int getCurrentValue() {
		
		return mCurrentValue;
		
	}
			
	/**
	 * Called after each accepted and persisted change in onProgressChanged.
	 */
	public interface SeekbarChangeListener{

	    public void onChange();

	
		}

}
