/*
 * Two-level region picker for the profile editor. The left list shows the application's cached
 * provinces, and tapping one slides in a right list of that province's cities. Tapping a city
 * highlights it and asks the host activity to go back. The chosen province and city reach the host
 * only in onDestroy, through setChoosedCity. One-hot boolean arrays, parallel to each list, record
 * the highlighted row, and the adapters read them when drawing rows.
 */
package com.dravatec.mechanic.view.edituserinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.NavEntity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

public class AreaPickerFragment extends Fragment{
	private View view;
	@ViewInject(R.id.lv_fragment_maintainers_area_provincelistview)private ListView lvPro;
	@ViewInject(R.id.lv_fragment_maintainers_area_citieslistview)private ListView lvCity;
	@ViewInject(R.id.tv_fragment_maintainers_aera_allprovince)private TextView tvQuanguo;
	@ViewInject(R.id.tv_fragment_maintainers_aera_allcities)private TextView tvQuansheng;
	@ViewInject(R.id.fl_fragment_maintainers_area_citiesparentview)private FrameLayout flCityParent;
	
	private List<NavEntity.ProvinceEntity> pros;
	private List<NavEntity.CityEntity> cities;
	/**
	 * Set at the end of onCreateView by casting the host, so the fragment must be attached to
	 * EditMyinfoActivity; the listeners and adapters use it only after that point.
	 */
	EditMyinfoActivity activity;
	private ProAdapter pAdatper;
	private CityAdapter cAdapter;
	private NavEntity.ProvinceEntity p;
	
	
	/**
	 * The last tapped province and city; each stays null until its list is tapped.
	 */
	private NavEntity.ProvinceEntity selectedProvince;
	private NavEntity.CityEntity selectedCity;
	/**
	 * Parallel to pros and cities; at most one entry is true, and it marks the highlighted row.
	 */
	private boolean[] pFlag;
	private boolean[] cFlag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(
				R.layout.layout_fragment_activity_main_popwin_area_sidebysidelistview,
				container, false);
		ViewUtils.inject(this, view);
		
		
		
		tvQuanguo.setText("选择省份");
		tvQuansheng.setText("选择城市");
		
		pros = CApplication.instanse.getProvinces();
		// Sized to the province list so getView can index it by row position; all false means no
		// row is highlighted yet.
		pFlag = new boolean[pros.size()];
		
		// The city column stays hidden until a province is chosen.
		flCityParent.setVisibility(View.GONE);
		pAdatper = new ProAdapter();
		lvPro.setAdapter(pAdatper);
		
		lvPro.setDivider(null);
		lvCity.setDivider(null);
		
		setListeners();
			activity = (EditMyinfoActivity)getActivity();
		return view;
	}
	@Override
	public void onDestroy() {
		try{
			// Hands the selection over on teardown, and any exception thrown here is swallowed so
			// destruction still completes.
			activity.setChoosedCity(selectedProvince, selectedCity);
		}catch(Exception e){
			
		}
		super.onDestroy();
	}

	private void setListeners() {
		lvPro.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A fresh array clears the old highlight: tapping row 2 after row 5 leaves only
				// index 2 true.
				pFlag = new boolean[pros.size()];
				pFlag[position] = true;
				pAdatper.notifyDataSetInvalidated();
				selectedProvince = pros.get(position);
				// Each tap rebuilds the city list, its flags and a new adapter from the tapped
				// province's children.
				cities = selectedProvince.getSon();
				cFlag = new boolean[cities.size()];
				cAdapter = new CityAdapter();
				lvCity.setAdapter(cAdapter);
				flCityParent.setVisibility(View.VISIBLE);
				// The city column slides in from the right on every province tap.
				flCityParent.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.from_right_trans_anim));
				pAdatper.notifyDataSetInvalidated();
			}
		});
		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				cFlag = new boolean[cities.size()];
				cFlag[position] = true;
				cAdapter.notifyDataSetInvalidated();
				// The choice is not passed on here; it reaches the activity when onDestroy runs.
				selectedCity = cities.get(position);
				((EditMyinfoActivity) activity).onBackPressed();
			}
		});
	}

	private class ProAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pros.size();
		}

		@Override
		public Object getItem(int position) {
			return pros.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ProvinceViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is offered, and its TextView
			// is cached in the tag for reuse.
			if (convertView == null) {
				v = View.inflate(activity,
						R.layout.item_fragment_mechanic_popwin_area_singleline,
						null);
				holder = new ProvinceViewHolder();
				holder.tv = (TextView) v
						.findViewById(R.id.tv_fragment_maintainers_areaselect_rightmenutext);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ProvinceViewHolder) v.getTag();
			}
			holder.tv.setText(pros.get(position).getRegion_name());
			// The color is set in both branches because a recycled row keeps the color of the row
			// it last showed.
			if (pFlag[position]){
				holder.tv.setTextColor(0xff_EA_54_04);
			}
			else{
				holder.tv.setTextColor(0xff_33_33_33);
			}
			return v;
		}
		@SuppressWarnings("unused")
		private class ProvinceViewHolder {
			TextView tv;
		}
	}

	private class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cities.size();
		}

		@Override
		public Object getItem(int position) {
			return cities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			RightProvinceViewHolder holder;
			if (convertView == null) {
				v = View.inflate(activity,
						R.layout.item_fragment_mechanic_popwin_area_singleline,
						null);
				holder = new RightProvinceViewHolder();
				holder.tv = (TextView) v
						.findViewById(R.id.tv_fragment_maintainers_areaselect_rightmenutext);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (RightProvinceViewHolder) v.getTag();
			}
			holder.tv.setText(cities.get(position).getRegion_name());
			if (cFlag[position]){
				holder.tv.setTextColor(0xff_EA_54_04);
			}
			else{
				holder.tv.setTextColor(0xff_33_33_33);
			}
			return v;
		}

		@SuppressWarnings("unused")
		private class RightProvinceViewHolder {
			TextView tv;
		}
	}
}
