package com.lorriro.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Array adapter over a list that it shares with its owner. getView inflates the row layout for a
 * new row and sets mData to the row's item, so that subclasses fill the row from it.
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T> {

	protected T mData;
	protected final Activity mActivity;
	private final int mListItemResource;
	private final ArrayList<T> mObjects;

	public CustomArrayAdapter(int list_item_resource, ArrayList<T> objects, Activity activity) {
		super(activity, list_item_resource, objects);
		mListItemResource = list_item_resource;
		mObjects = objects;
		mActivity = activity;
	}

	public ArrayList<T> getDataList() {
		return mObjects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mData = getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(mListItemResource, parent, false);
		}
		return convertView;
	}
}
