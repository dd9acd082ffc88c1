/*
 * Stand-in for the AdWhirl ad SDK (com.adwhirl.AdWhirlLayout), which this build cannot have. It
 * reaches no ad service: the banner is a plain placeholder, and no ad events reach the
 * AdWhirlInterface. Only what the app calls is here.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdWhirlLayout extends RelativeLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Activity context) {
		super(context);
		TextView placeholder = new TextView(context);
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.LTGRAY);
		float density = context.getResources().getDisplayMetrics().density;
		addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * density)));
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
	}
}
