/*
 * Supplies the six fixed rows of the rate popup: row 0 shows the select-all view and every other
 * row shows its rate label.
 */
package com.dravatec.mechanic.view.mainpage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatec.mechanic.R;

public class RateListAdatper extends BaseAdapter {

	/**
	 * Same order as the fragment's rates array, because the fragment uses the clicked row position
	 * as its rate index.
	 */
	String[] rates = { "全选", "顶级专家", "特级技师", "高级技师", "中级技师", "普通技师" };

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MiddleViewHolder holder;
		if (convertView == null) {
			// Inflates with the static MainActivity.instance rather than the parent's context, so
			// that field must be set whenever rows are built.
			convertView = View.inflate(MainActivity.instance, R.layout.item_fragment_activity_main_popwin_rate, null);
			holder = new MiddleViewHolder();
			holder.all = (TextView) convertView.findViewById(R.id.bt_fragment_main_popwin_middle_bt1);
			holder.one = (TextView) convertView.findViewById(R.id.bt_fragment_main_popwin_middle_bt2);
			convertView.setTag(holder);
		} else {
			holder = (MiddleViewHolder) convertView.getTag();
		}

		// Both views are set on every call because recycled rows can come from either kind of
		// position.
		if (position == 0) {
			holder.all.setVisibility(View.VISIBLE);
			holder.one.setVisibility(View.GONE);
		} else {
			holder.all.setVisibility(View.GONE);
			holder.one.setVisibility(View.VISIBLE);
			holder.one.setText(rates[position]);
		}
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return rates[position];
	}

	@Override
	public int getCount() {
		return rates.length;
	}

	private class MiddleViewHolder {
		TextView all;
		TextView one;
	}

}
