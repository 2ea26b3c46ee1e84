/*
 * Read-only preference row that shows a persisted float in percent, both as text and on a 0–100
 * progress bar. The value starts at 0 at construction and is otherwise only read from the
 * persisted float in onSetInitialValue. onBindView draws it and switches the bar's drawable when
 * the row is disabled.
 */
package com.sylario.phs.Preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylario.phs.R;

import java.text.DecimalFormat;

public class ProgressBarPreference extends Preference {

	private final String TAG = getClass().getName();
	private float mCurrentValue;
	private SeekBar seekbar_for_progressdrawable;

	public ProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public ProgressBarPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	private void initialize(Context context, AttributeSet attrs) {
		mCurrentValue = 0.0f;

		// disabled seek bar, used only to borrow its progress drawable
		seekbar_for_progressdrawable = new SeekBar(context);
		seekbar_for_progressdrawable.setEnabled(false);

	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		super.onCreateView(parent);
		RelativeLayout protoLayout = null;
		try {
			LayoutInflater li = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			protoLayout = (RelativeLayout) li.inflate(
					R.layout.progress_bar_preference, parent,
					false);
		} catch (Exception e) {
			Log.e(TAG, "Error creating seek bar preference", e);
		}

		return protoLayout;
	}

	@Override
	public void onBindView(View view) {

		super.onBindView(view);

		TextView tv = (TextView) view.findViewById(R.id.progressBarPrefValue);
		// show the value as a percentage

		DecimalFormat f = new DecimalFormat("##0.00");
		try {
			// For example, 42.5 shows as "42.50 %" and 0 as "0.00 %".
			tv.setText(f.format(mCurrentValue) + " %");
		} catch (NumberFormatException e) {
		}

		ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBarPrefBar);
		pb.setMax(100);
		// The cast truncates, so 42.5 fills 42 of the 100 steps.
		pb.setProgress((int) mCurrentValue);
		// The borrowed drawable is first given the same progress so it draws the current value.
		if (!isEnabled()) {
			seekbar_for_progressdrawable.setProgress((int) mCurrentValue);
			pb.setProgressDrawable(seekbar_for_progressdrawable
					.getProgressDrawable());
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// mCurrentValue is still 0 on first load, so the range test passes and restoring calls
		// getPersistedFloat with 0 as its fallback. The else branch sets 0 without using
		// defaultValue.
		if (restoreValue && mCurrentValue <= 100 && mCurrentValue >= 0) {
			mCurrentValue = getPersistedFloat(mCurrentValue);
		} else { // restore default
			mCurrentValue = 0.0f;

		}
	}
}
