/*
 * Preference row with an optional image. The drawable is read once from a custom icon attribute at
 * inflation and can be replaced through setIcon; each time the row's view is bound, it is pushed
 * into the image view.
 */
package com.sylario.phs.Preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sylario.phs.R;

public class IconPreference extends Preference {

	private final static String ENGIMNS = "http://sylario.eu/android";
	private Drawable icon = null;
	
	public IconPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.icon_preference);
		// Returns 0 when the attribute is absent, which leaves icon null.
		int rid = attrs.getAttributeResourceValue(ENGIMNS, "icon", 0);
		if (rid != 0)
			icon = context.getResources().getDrawable(rid);
	}

	public IconPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		if (iconView != null) {
			if (icon != null) {
				iconView.setImageDrawable(icon);
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setIcon(Drawable icon) {
		// A null argument is ignored, so an icon once set can't be cleared here; notifyChanged
		// makes the list rebind the row with the new drawable.
		if ((this.icon == null && icon != null)
				|| (icon != null && !icon.equals(this.icon))) {
			this.icon = icon;
			notifyChanged();
		}
	}
}
