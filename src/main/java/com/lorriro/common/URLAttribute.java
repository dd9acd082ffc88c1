package com.lorriro.common;

import java.net.URLEncoder;

/**
 * The URLAttribute class represents one attribute in a key value pair
 * (attribute, value)
 * 
 */
public class URLAttribute {

	private final String mAttribute;
	private final String mValue;
	private final boolean mIsArray;

	public URLAttribute(String attribute, String value) {
		mAttribute = attribute;
		mValue = value;
		mIsArray = false;
	}
	
	public URLAttribute(String attribute, String value, boolean array) {
		mAttribute = attribute;
		mValue = value;
		mIsArray = array;
	}

	/**
	 * Get a URL-encoded String representation for the attribute
	 * 
	 * @return The String according to {@code attribute=value}, or
	 *         {@code attribute[]=value} for array attributes
	 */
	public String getQueryString() {
		return mIsArray ? URLEncoder.encode(mAttribute)+"[]=" + URLEncoder.encode(mValue):
				URLEncoder.encode(mAttribute)+"=" + URLEncoder.encode(mValue);
	}

}
