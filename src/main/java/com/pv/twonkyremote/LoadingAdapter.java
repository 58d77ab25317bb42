/*
 * Supplies a list with one disabled row, inflated once and then reused, whose text comes from the
 * string resource given to the constructor, the loading string by default.
 */
package com.pv.twonkyremote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list of one row, a progress wheel with a text, shown while a list loads.
 */
public class LoadingAdapter extends BaseAdapter {
	private Context mContext;
	private int mStringRes;

	public LoadingAdapter(Context context) {
		this(context, R.string.loading);
	}

	public LoadingAdapter(Context context, int stringRes) {
		mContext = context;
		mStringRes = stringRes;
	}

	public int getCount() {
		return 1;
	}

	public Object getItem(int position) {
		return mContext.getString(mStringRes);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * False keeps the single loading row from being clicked or selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Inflated against the parent so its layout params apply, but not attached; the list
			// attaches it.
			v = LayoutInflater.from(mContext).inflate(R.layout.loading_list_item, parent, false);
		}
		((TextView) v.findViewById(R.id.loadingText)).setText(mStringRes);
		return v;
	}
}
