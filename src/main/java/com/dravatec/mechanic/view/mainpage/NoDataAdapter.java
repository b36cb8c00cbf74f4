/*
 * Fills a list with exactly one row, inflated from the no-data layout, whatever the position.
 */
package com.dravatec.mechanic.view.mainpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dravatec.mechanic.R;

/**
 * 没有符合条件的技师时, 只显示一行"暂无"
 */
public class NoDataAdapter extends BaseAdapter {
	private Context context;

	public NoDataAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// No item backs the row, so callers get null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, since every row looks the same.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_universalusable_nodata, null);
		}
		return convertView;
	}
}
