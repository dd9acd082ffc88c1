package com.lorriro.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Alert dialog with a "don't ask again" check box under its content. Closing the dialog with the
 * box ticked stores key = true in the given preferences. A null button text leaves that button
 * out, and a layout of 0 leaves the content out.
 */
public class DontAskAgainAlertBuilder extends AlertDialog.Builder {

	public DontAskAgainAlertBuilder(Context context, final SharedPreferences preferences, final String key, int layout,
			String title, String positive, String negative) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		if (layout != 0) {
			content.addView(inflater.inflate(layout, content, false));
		}
		final CheckBox dontAskAgain = (CheckBox) inflater.inflate(R.layout.dontshowagain, content, false);
		content.addView(dontAskAgain);

		setTitle(title);
		setView(content);
		if (positive != null) {
			setPositiveButton(positive, null);
		}
		if (negative != null) {
			setNegativeButton(negative, null);
		}
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dontAskAgain.isChecked()) {
					preferences.edit().putBoolean(key, true).commit();
				}
			}
		});
	}
}
