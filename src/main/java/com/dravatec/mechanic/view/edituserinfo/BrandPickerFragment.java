/*
 * Lets the user pick up to three vehicle brands from the application's shared brand list, shown as
 * a ListView grouped by initial letter with a letter sidebar for jumping to a group. A boolean
 * array marks the picked rows, and two parallel lists hold the picked entities and their row
 * positions in the same order. Tapping a row toggles it, and tapping one of the three chips at the
 * top removes that pick. When the fragment is destroyed, the picks are handed to the hosting
 * EditMyinfoActivity.
 */
package com.dravatec.mechanic.view.edituserinfo;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.NavEntity;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.customview.MyLetterListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BrandPickerFragment extends Fragment{
	
	private List<NavEntity.VehicleEntity> cars;
	/**
	 * Row indices in cars of the picks, kept in the same order as selectedCars so index i of both
	 * lists refers to the same pick.
	 */
	private LinkedList<Integer> positions;
	private List<NavEntity.VehicleEntity> selectedCars;
	/**
	 * One entry per row of cars; true while that row is picked and drawn highlighted.
	 */
	private boolean[] flag;	
	/**
	 * Maps each initial to the first row index of its group; filled once in initValues.
	 */
	private HashMap<String, Integer> leftAlphaIndexer;
	private MyAdapter myAdapter;
	
	private View view;
    EditMyinfoActivity activity;
    
	@ViewInject(R.id.lv_editmyinfo_brand)
	private ListView lv;
	@ViewInject(R.id.mllv_editmyinfo_brand)
	private MyLetterListView mlv;
	@ViewInject(R.id.tv_editmyinfo_choosebrand_tv1)
	private TextView tvBrand1;
	@ViewInject(R.id.tv_editmyinfo_choosebrand_tv2)
	private TextView tvBrand2;
	@ViewInject(R.id.tv_editmyinfo_choosebrand_tv3)
	private TextView tvBrand3;
	@ViewInject(R.id.tv_editmyinfo_selectedbt)
	private TextView tvTitle;
	@ViewInject(R.id.ll_editmyinfo_choosebrand_tv1parent)
	private View tvBrandPrant1;
	@ViewInject(R.id.ll_editmyinfo_choosebrand_tv2parent)
	private View tvBrandPrant2;
	@ViewInject(R.id.ll_editmyinfo_choosebrand_tv3parent)
	private View tvBrandPrant3;
	/**
	 * Chip i in brands and parents shows the i-th entry of selectedCars.
	 */
	TextView[] brands;		//textViews

	View[] parents;
	protected String selectedBrand;	//已选品牌
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_fragment_editmyinfo_brand, container, false);
		ViewUtils.inject(this, view);
		lv = (ListView) view.findViewById(R.id.lv_editmyinfo_brand);
		initBrandTexts();
		// initValues must run before initView, because the adapter built there reads cars and
		// flag.
		initValues();
        initView();
        activity = (EditMyinfoActivity)getActivity();
		return view;
	}	
	private void initBrandTexts() {
		parents = new View[3];
		parents[0] = tvBrandPrant1;
		parents[1] = tvBrandPrant2;
		parents[2] = tvBrandPrant3;
		brands= new TextView[3];
		brands[0] = tvBrand1;
		brands[1] = tvBrand2;
		brands[2] = tvBrand3;
		
	}
	private void initValues() {
		leftAlphaIndexer = new HashMap<String, Integer>();
		positions = new LinkedList<Integer>();
        cars = CApplication.instanse.getVehicleEntity();
        selectedCars = new LinkedList<NavEntity.VehicleEntity>();
        // Sized from the car list as it is when the view is created.
        flag = new boolean[cars.size()];
        for (int i = 0; i < cars.size(); i++) {
        	String currentStr =cars.get(i).getInitial();
            // Only changes between neighbouring rows are recorded, so the list is expected to be
            // sorted by initial; initials A, A, B give {A: 0, B: 2}.
            String previewStr = (i - 1) >= 0 ? cars.get(i - 1).getInitial() : "";
            if (!previewStr .equals( currentStr) ) {
           	 	String name = cars.get(i).getInitial();
                leftAlphaIndexer.put(name, i);
            }      
		}            
	}
	private void initView() {
		lv.setDivider(new ColorDrawable(0xffdfdfdf));
		lv.setDividerHeight(1);
		setAdapter();
	}
	/**
	 * Shows the first num chips with names in selection order and hides the rest as INVISIBLE, so
	 * they keep their space in the layout.
	 */
	private void changeTitle() {
		int num = selectedCars.size();
		tvTitle.setText("已选择品牌("+num +"/3)");
		for (int i = 0; i < 3; i++) {
			if(i < num) {
				parents[i].setVisibility(View.VISIBLE);
				brands[i].setText(selectedCars.get(i).getCategory_name());
			}else {
				parents[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@OnClick(R.id.tv_editmyinfo_choosebrand_tv1)
	public void click1(View v) {
		onChange(0);
	}
	@OnClick(R.id.tv_editmyinfo_choosebrand_tv2)
	public void click2(View v) {
		onChange(1);
	}
	@OnClick(R.id.tv_editmyinfo_choosebrand_tv3)
    public void click3(View v) {
		onChange(2);
	}
	/**
	 * Removes pick id from both parallel lists and clears the flag of its row; with picks at rows
	 * 4, 9 and 2, tapping the second chip clears flag[9] and leaves picks 4 and 2.
	 */
	private void onChange(int id) {		
		selectedCars.remove(id);
		changeTitle();		
		int p = positions.remove(id);
		flag[p] = false;
		myAdapter.notifyDataSetInvalidated();
	}
	@Override
	public void onDestroy() {
		// The activity reference set in onCreateView receives the final selection here.
		activity.setChoosedBrand(selectedCars);
		super.onDestroy();
	}   
	private void setAdapter() {
        myAdapter = new MyAdapter();
        lv.setAdapter(myAdapter);

        mlv.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// Letters with no matching group give -1 and leave the list where it is.
				if (myAdapter != null && (myAdapter.getPostion(s) != -1)) {
					lv.setSelection(myAdapter.getPostion(s));
				}
			}
		});
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// On deselect, the pick's index is looked up in selectedCars before the entity is
				// removed, because indexOf could not find it afterwards and positions would lose
				// its partner entry.
				if (flag[position] ) {
					flag[position] = !flag[position];
					NavEntity.VehicleEntity thisCar = cars.get(position);
					positions.remove(selectedCars.indexOf(thisCar));
					selectedCars.remove(thisCar);
				} else if (selectedCars.size() == 3) {
					Tools.showShort("最多选择三个品牌");
				} else {
					flag[position] = !flag[position];
					selectedCars.add(cars.get(position));
					positions.add(position);
				}
				// Rows are redrawn so their text colours follow the updated flag array.
				myAdapter.notifyDataSetInvalidated();
				changeTitle();
			}
		});
    }

	    private class MyAdapter extends BaseAdapter {
        /**
         * Returns the first row of the given initial's group, or -1 when no brand starts with it.
         */
        public int getPostion(String s) {
            Integer i = leftAlphaIndexer.get(s);
            return i == null ? -1 : i;
        }

        @Override
        public int getCount() {
            return cars.size();
        }

        @Override
        public Object getItem(int position) {
            return cars.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	LeftViewHolder holder ;
            if (convertView == null) {
                convertView = View.inflate(getActivity(),R.layout.item_fragment_mechanic_popwin_brand_allinone, null);
                holder = new LeftViewHolder();
                holder.all = (TextView) convertView.findViewById(R.id.tv_item_fragment_maintainers_brandheader);
                holder.alpha = (TextView) convertView.findViewById(R.id.tv_fragment_main_item_alpha);
                holder.name = (TextView) convertView.findViewById(R.id.tv_fragment_main_item_brandtext);
                holder.line = convertView.findViewById(R.id.line_fragment_main_item_linebelowalpha);
                // The brand-header view of the shared row layout is hidden here; only the letter,
                // line and name are used.
                holder.all.setVisibility(View.GONE);
                holder.alpha.setVisibility(View.VISIBLE);
                holder.line.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (LeftViewHolder) convertView.getTag();
            }
            
            holder.name.setText(cars.get(position).getCategory_name());
            // Picked rows are shown in orange, the others in dark grey.
            holder.name.setTextColor( flag[position] ? 0xffea5404 : 0xff333333 );
            String currentStr =cars.get(position).getInitial();
            // A row shows its letter header and the line below it only when its initial differs
            // from the previous row's, so initials A, A, B put headers on rows 0 and 2.
            String previewStr = (position - 1) >= 0 ? cars.get(position - 1).getInitial() : "#";
            if (!previewStr.equals(currentStr)) {
            	holder.alpha.setVisibility(View.VISIBLE);
            	holder.line.setVisibility(View.VISIBLE);
                holder.alpha.setText(currentStr);
            } else {
            	holder.alpha.setVisibility(View.GONE);
            	holder.line.setVisibility(View.GONE);
            }           
            return convertView;
        }
        /**
         * Caches the row's child views in the recycled view's tag, so findViewById runs only when
         * a row is first inflated.
         */
        private class LeftViewHolder {
            TextView alpha;
            TextView name;
            TextView all;
            View line;
        }
    }
    
}
