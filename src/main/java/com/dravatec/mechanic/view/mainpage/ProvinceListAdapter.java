/*
 * Lists the application's provinces for the area popup, painting a row in the highlight colour
 * when the fragment's pFlags marks it and in dark grey otherwise.
 */
package com.dravatec.mechanic.view.mainpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.NavEntity;

import java.util.List;

// adpaters of area
public class ProvinceListAdapter extends BaseAdapter {

	Context context;

	List<NavEntity.ProvinceEntity> provinces;
	
	MechanicListFragment fragment;

	public ProvinceListAdapter(Context context,MechanicListFragment fragment) {
		this.context = context;
		// Read once at construction, so after the provinces are reloaded the fragment builds a new
		// adapter instead of notifying this one.
		provinces = CApplication.instanse.getProvinces();
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return provinces.size();
	}

	@Override
	public Object getItem(int position) {
		return provinces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RightProvinceViewHolder pHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_fragment_mechanic_popwin_area_singleline, null);
			pHolder = new RightProvinceViewHolder();
			pHolder.tv = (TextView) convertView.findViewById(R.id.tv_fragment_maintainers_areaselect_rightmenutext);
			convertView.setTag(pHolder);
		} else {
			pHolder = (RightProvinceViewHolder) convertView.getTag();
		}
		pHolder.tv.setText(provinces.get(position).getRegion_name());

		// pFlags must hold at least getCount() entries; the fragment always sizes it to its
		// province list, which comes from the same application getter.
		pHolder.tv.setTextColor(fragment.pFlags[position] ? 0xffea5404 : 0xff333333);
		return convertView;
	}

	private class RightProvinceViewHolder {
		TextView tv;
	}
}
