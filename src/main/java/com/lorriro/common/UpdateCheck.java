/*
 * Reports the platform release, the app's version code and whether it is the free or paid build to
 * the update URL as query attributes; XmlRequest parses the reply and calls parse, which opens a
 * dialog only when the root's available attribute is "1". The dialog's positive button views the
 * reply's url, and the negative button just closes it. The constructor turns off the HTTP error
 * toast, and onParseError does nothing, so a failed check shows nothing to the user.
 */
package com.lorriro.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * Asks the update server whether a newer version of the app exists, off the UI thread, and
 * offers it in a dialog. The reply is {@code <update available="1" version=".." url=".."/>}.
 */
public class UpdateCheck extends XmlRequest {

	public UpdateCheck(Context context) {
		super(context);
		disableHttpErrorToast();
	}

	public void checkForUpdate() {
		// Stays 0 if the package lookup throws, so the request is still sent, with version 0.
		int versionCode = 0;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<URLAttribute> queryStrings = new ArrayList<URLAttribute>();
		queryStrings.add(new URLAttribute(getStringResource(R.string.UPDATE_REQUEST_PLATFORM_VERSION), Build.VERSION.RELEASE));
		queryStrings.add(new URLAttribute(getStringResource(R.string.UPDATE_REQUEST_APP_VERSION), Integer.toString(versionCode)));
		// Free or paid comes from Utils.isFreeVersion, which reads the integer resource
		// PAID_VERSION.
		queryStrings.add(new URLAttribute(getStringResource(R.string.UPDATE_REQUEST_APP_TYPE), Utils.isFreeVersion(mContext) ? "free" : "paid"));
		sendRequest(getStringResource(R.string.UPDATE_REQUEST_URL), queryStrings);
	}

	@Override
	protected void parse(Document doc) {
		Element update = doc.getDocumentElement();
		// Any other value, or no attribute at all, returns here without a dialog.
		if (!"1".equals(update.getAttribute("available"))) {
			return;
		}
		// Final so that the click listener below can open it.
		final String url = update.getAttribute("url");
		new AlertDialog.Builder(mContext)
				.setTitle(getStringResource(R.string.app_name))
				.setMessage("Version " + update.getAttribute("version") + " is available.")
				.setPositiveButton(getStringResource(R.string.update_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton(getStringResource(R.string.update_cancel), null)
				.show();
	}

	/**
	 * A missing or unreadable reply is ignored on purpose, like an answer of no update.
	 */
	@Override
	protected void onParseError() {
	}
}
