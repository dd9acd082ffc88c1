package com.lorriro.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.adwhirl.AdWhirlLayout;
import com.lorriro.common.Utils;

/**
 * Holds the ad banner in the free version; the activity that shows it is the banner's
 * AdWhirlInterface.
 */
public class AdWhirlContainerLayout extends FrameLayout {

	public AdWhirlContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Utils.isFreeVersion(context)) {
			AdWhirlLayout adWhirlLayout = new AdWhirlLayout((Activity) context);
			adWhirlLayout.setAdWhirlInterface((AdWhirlLayout.AdWhirlInterface) context);
			addView(adWhirlLayout);
		}
	}
}
