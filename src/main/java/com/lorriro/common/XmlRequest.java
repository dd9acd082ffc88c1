package com.lorriro.common;

import android.content.Context;

import org.w3c.dom.Document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An HTTP request whose response is an XML document.
 */
public abstract class XmlRequest extends HttpRequest {

	public XmlRequest(Context context) {
		super(context);
	}

	/**
	 * Parses the response and hands the document to parse; a missing or unreadable response goes
	 * to onParseError instead.
	 */
	@Override
	protected void onPostHttpExecute(InputStream result) {
		Document doc = null;
		if (result != null) {
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (doc == null) {
			onParseError();
		} else {
			parse(doc);
		}
	}

	protected abstract void parse(Document doc);

	protected abstract void onParseError();
}
