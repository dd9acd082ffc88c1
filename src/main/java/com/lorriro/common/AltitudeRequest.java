/*
 * Fetches the ground height for one coordinate with an XML request and passes the first height
 * found to a listener. sendRequest builds the query, and onPostHttpExecute clears the pending flag
 * before handing the stream to the parent class.
 */
package com.lorriro.common;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AltitudeRequest extends XmlRequest {

	private boolean mPendingRequest = false;

	public AltitudeRequest(Context context, AltitudeRequestListener listener) {
		super(context);
		disableHttpErrorToast();
		mListener = listener;
	}

	private AltitudeRequestListener mListener;

	
	public void sendRequest(double latitude, double longitude) {
		// Calls made while a request is pending are dropped, not queued, until onPostHttpExecute
		// runs.
		if (!mPendingRequest) {
			mPendingRequest = true;
			ArrayList<URLAttribute> queryStrings = new ArrayList<URLAttribute>();
			queryStrings.add(new URLAttribute("shapeFormat", "raw"));
			// Example: 47.5 and 8.25 become "47.5,8.25".
			queryStrings.add(new URLAttribute("latLngCollection", latitude + ","+ longitude));
			queryStrings.add(new URLAttribute("outFormat", "xml"));
			String urlString = getStringResource(R.string.ALTITUDE_REQUEST_URL);
			sendRequest(urlString, queryStrings);
		}
	}

	@Override
	protected void onPostHttpExecute(InputStream result) {
		mPendingRequest = false;
		super.onPostHttpExecute(result);
	}

	@Override
	protected void onParseError() {
	}

	@Override
	protected void parse(Document doc) {
		
		NodeList heightList = doc.getElementsByTagName("height");
		if (heightList.getLength()>0) {
			Utils.log("AltitudeRequest", "heightList!=null");
			// Only the text of the first height element is used; later ones are ignored.
			String value = heightList.item(0).getChildNodes().item(0).getNodeValue();
			if (value!=null && mListener!=null) {
				Utils.log("AltitudeRequest", "call listener: "+value);
				mListener.setAltitude(Double.parseDouble(value));
			}
		}
	}
}
