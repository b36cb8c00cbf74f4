/*
 * Shows a pull-to-refresh list of mechanics and narrows it by three filters: brand, rate and area,
 * each picked from a popup under a three-tab bar. Pulling down requests the full list for the
 * user's m_id. The JSON reply, or a failure, ends in onSimpleJsonSuccess or onSimpleJsonFailed,
 * which store it in mechaniclist and rebuild selectedMechanics through refreshRepiarerList. Each
 * popup click changes one selection field and calls refreshRepiarerList with its tab index, which
 * filters, relabels that tab and hides the popup. ProvinceListAdapter reads pFlags straight from
 * this fragment, and the city and mechanic adapters are also handed the fragment, so these fields
 * must match the lists currently shown.
 */
package com.dravatec.mechanic.view.mainpage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ceyu.common.pulltorefresh.XListView;
import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.controller.CAppCallable;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.MechanicCollectionEntity;
import com.dravatec.mechanic.model.entity.MechanicEntity;
import com.dravatec.mechanic.model.entity.NavEntity;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.customview.MyLetterListView;
import com.dravatec.mechanic.view.edituserinfo.EditMyinfoActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.MechanicDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class MechanicListFragment extends Fragment implements CAppCallable, HttpClientBiz.JsonListener, ExpandTabView.OnTabButtonClickListener {

	/**
	 * Popup contents indexed by tab position: 0 brand, 1 rate, 2 area; popWindowDown picks from it
	 * by the clicked tab index.
	 */
	View[] views;

	private ListView viewMiddle;
	private ListView leftListView;
	private ListView lvAreaPro/* 省份列表 */;
	private ListView lvAreaCity/* 城市列表 */;

	private XListView mListView;
	private FrameLayout popParent;
	private FrameLayout lvAreaCityParent;

	private Animation popUpAnim;
	private Animation popDownAnim;

	private MyLetterListView leftSortView;

	ExpandTabView expandTabView;

	private TextView tvAllChina;
	private TextView tvAllCityInPro;

	private View viewLeft;
	private View viewRight;
	private Context mContext;

	private View view;

	// left
	private BrandListAdapter bAdatper;

	private CityListAdapter cAdapter;

	private List<NavEntity.VehicleEntity> cars;

	private List<NavEntity.ProvinceEntity> province;

	// result
	public List<MechanicEntity> selectedMechanics;


	/**
	 * One flag per province row, true meaning highlighted; ProvinceListAdapter indexes it by row,
	 * so it is always recreated with province.size() entries when the province list changes.
	 */
	public boolean[] pFlags;

	private ProvinceListAdapter pAdapter;
	private List<NavEntity.CityEntity> cities;

	private List<MechanicEntity> mechaniclist;
	/**
	 * One flag per city of the province whose city list is open; recreated with cities.size()
	 * entries whenever that list or its selection changes.
	 */
	public boolean[] cFlags;

	/**
	 * While it holds its initial value the brand filter lets every mechanic through; otherwise it
	 * holds a category name from cars.
	 */
	private String selectedBrand = "全选";

	/**
	 * Index into both rates and rateInit; 0 disables the rate filter, and it equals the row
	 * clicked in the rate popup.
	 */
	private int selectedRate = 0;

	private String selectedProvince = "全国";
	private String selectedCity = "全省";

	/**
	 * Chooses which area field the filter uses: true compares provinces with selectedProvince,
	 * false compares cities with selectedCity.
	 */
	private boolean isProvinceSelected = true;

	/**
	 * Parallel to rateInit and in the same order as RateListAdatper's rows, so rates[i] is the tab
	 * label for popup row i.
	 */
	private String[] rates = { "全选", "顶级专家", "特级技师", "高级技师", "中级技师", "普通技师" };
	/**
	 * One-character prefixes matched against a mechanic's grade name; index 0 is the no-filter
	 * entry.
	 */
	private String[] rateInit = { "全", "顶", "特", "高", "中", "普" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Captured before the helpers below, which all inflate views and build adapters with it.
		mContext = this.getActivity();

		view = inflater.inflate(R.layout.fragment_maintainerlist, container, false);

		// set some values
		initValus();
		// init the xlistview
		setRepareList();

		initTheThreeButtons();

		setListeners();

		View ad = (View) view.findViewById(R.id.iv_fragment_main_advertisement);

		// The banner is hidden once the mechanic check passes; otherwise tapping it opens the
		// profile editor.
		if (CApplication.instanse.isMechanicCheck()) {
			ad.setVisibility(View.GONE);
		} else {
			ad.setVisibility(View.VISIBLE);
			ad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), EditMyinfoActivity.class));
				}
			});
		}
		return view;
	}

	@Override
	public void onResume() {
		// Callbacks are registered only while the fragment is resumed, so onAppCall never runs
		// against a paused fragment.
		CApplication.instanse.registForCallback(MechanicListFragment.this);
		super.onResume();
	}

	@Override
	public void onPause() {
		CApplication.instanse.unregistCallback(MechanicListFragment.this);
		super.onPause();
	}

	private void initValus() {
		province = CApplication.instanse.getProvinces();
		cars = CApplication.instanse.getSortedVehicleEntity();
	}

	private void setRepareList() {

		mListView = (XListView) view.findViewById(R.id.lv_fragment_main_listview);
		mListView.setDivider(new ColorDrawable(0xffdfdfdf));
		mListView.setDividerHeight(1);
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		// Pull-up loading is enabled, but onLoadMore only shows a toast, so the list always holds
		// one whole response.
		mListView.setPullLoadEnable(true);
	}

	private void fillDataInMechanicListview() {

		// An empty or missing result shows NoDataAdapter; otherwise a new mechanic adapter is
		// built around this fragment.
		if (selectedMechanics == null||selectedMechanics.size() < 1) {
			setNoDataAdapter();
		} else {
			MechanicListAdatper xAdapter = new MechanicListAdatper(mContext,this);
			mListView.setAdapterWithoutFooter(xAdapter);
		}
	}

	private void setNoDataAdapter() {
		mListView.setAdapterWithoutFooter(new NoDataAdapter(mContext));
	}

	private void initTheThreeButtons() {
		initLeftView();
		initMiddleView();
		initRightView();
		// Order must match the tab labels below, because the tab index selects the popup view.
		views = new View[] { viewLeft, viewMiddle, viewRight };

		expandTabView = (ExpandTabView) view.findViewById(R.id.et_fragment_main_expandabletabview);
		expandTabView.setOnTabButtonClickListener(this);
		expandTabView.setButtons(3, new String[] { "选择品牌", "选择类型", "选择地区" });

		popParent = (FrameLayout) view.findViewById(R.id.fl_fragment_main_pop);
		// The hide animation only sets popParent to GONE when it ends, so the panel stays visible
		// and clickable until then.
		popUpAnim = AnimationUtils.loadAnimation(mContext, R.anim.pophidden_anim);
		popUpAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				popParent.setVisibility(View.GONE);
			}
		});
		popDownAnim = AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim);

		// Clears province highlights; it needs pAdapter, which initRightView has just created.
		setSelectedArea();

	}

	private void setListeners() {
		mListView.setXListViewListener(new PullRefresh());
		View serverBt = (View) view.findViewById(R.id.fm_fragment_activity_main_maintainers_serverparent);
		serverBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		mListView.setOnItemClickListener(new MListOnItemClickListener());
	}

	/**
	 * Rebuilds selectedMechanics from mechaniclist by keeping each entity that passes all three
	 * filters; index names the tab to relabel, and -1 leaves the labels unchanged. Example: brand
	 * at its initial value, selectedRate 3 and area at its initial province value keep every
	 * entity whose grade name contains rateInit[3].
	 */
	private void refreshRepiarerList(int index) {
		if (mechaniclist == null) {
			mechaniclist = new ArrayList<MechanicEntity>();
		}
		List<MechanicEntity> result = new ArrayList<MechanicEntity>();
		for (MechanicEntity m : mechaniclist) {
			// An entity with a null field, such as a missing profession name, throws here and is
			// skipped without stopping the loop.
			try {
				boolean add1, add2, add3;
				// 1.brand
				if (selectedBrand.equals("全选")) {
					add1 = true;
				} else {
					// Substring match, so a brand name contained anywhere in the profession name
					// counts.
					add1 = m.getProfess_name().contains(selectedBrand) ? true : false;
				}
				// 2.rate
				if (rateInit[selectedRate].equals("全")) {
					add2 = true;
				} else {
					add2 = m.getGrade_name().contains(rateInit[selectedRate]) ? true : false;
				}

				// 3.area
				// if province selected
				if (isProvinceSelected) {
					if (selectedProvince.equals("全国")) {
						add3 = true;
					} else {
						add3 = m.getProvince().equals(selectedProvince) ? true : false;
					}
				} else {
					add3 = m.getCity().equals(selectedCity);
				}

				if (add1 && add2 && add3) {
					result.add(m);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An empty result stores an empty list, not null, so the item click listener's size check
		// still works.
		if (result.size() < 1) {
			setNoDataAdapter();
			selectedMechanics = new ArrayList<MechanicEntity>();
		} else {
			selectedMechanics = result;
			fillDataInMechanicListview();
		}

		// The listener is attached again after each rebuild, so clicks index the new
		// selectedMechanics.
		mListView.setOnItemClickListener(new MListOnItemClickListener());

		// set head
		if (index != -1) {
			setThreeButtonText(index);
		}

		// hide the popup window
		popWindowUp();
	}

	private void setThreeButtonText(int position) {
		switch (position) {
			case 0 :
				expandTabView.setButtons(selectedBrand, 0);
				break;
			case 1 :
				expandTabView.setButtons(rates[selectedRate], 1);
				break;
			case 2 :
				// The area tab shows the city in city mode and the province otherwise.
				expandTabView.setButtons(isProvinceSelected?selectedProvince:selectedCity, 2);
				break;
		}
	}

	/**
	 * Returns true when the back press was consumed: a pending refresh is stopped first, otherwise
	 * an open popup is closed and the tabs are reset. False lets the host handle it.
	 */
	public boolean handleBackPressed() {
		boolean handled = true;
		if (isRefreshing) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			isRefreshing = false;
		} else if (isShowing) {
			popWindowUp();
			expandTabView.resetButtons();
		} else {
			handled = false;
		}
		return handled;
	}

	private boolean isRefreshing = false;

	private void stopHead() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		isRefreshing = false;
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		// Cleared first so that a parse failure leaves null, which refreshRepiarerList turns into
		// an empty list and the no-data view.
		mechaniclist = null;
		try {
			// empty arrays are turned into null before parsing
			String json = jsonString.replace("[]", "null");
			MechanicCollectionEntity collection = JSON.parseObject(json, MechanicCollectionEntity.class);
			mechaniclist = collection.getPersons();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Re-filters with the current selections and keeps the tab labels as they are, since index
		// is -1.
		refreshRepiarerList(-1);
		fillDataInMechanicListview();
		stopHead();
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		// A failure drops the previous list, so the no-data view is shown rather than stale
		// results.
		Tools.showShort("网络异常");
		mechaniclist = null;
		refreshRepiarerList(-1);
		fillDataInMechanicListview();
		stopHead();
	}

	/**
	 * 
	 * @param tag
	 *            failed is -1
	 */
	@Override
	public void onAppCall(int tag) {
		// The refresh header is stopped for every tag, including ones the switch ignores.
		stopHead();
		switch (tag) {
			case -1 :
				Tools.showShort("网络异常");
				break;

			case 1 :
				// Tag 1 reloads provinces and vehicles, then rebuilds both adapters and the
				// province flags so that they match the new lists before re-filtering.
				initValus();
				// the adapters and pFlags follow the reloaded lists
				setLeftAdapter();
				setRightAdpaters();
				setSelectedArea();
				refreshRepiarerList(-1);
				fillDataInMechanicListview();
				break;

			default :
				break;
		}
	}

	private class PullRefresh implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			// Set before the request, so handleBackPressed can cancel the header while the request
			// is pending.
			isRefreshing = true;
			Tools.showDialog(MechanicListFragment.this.getActivity(), "正在刷新技师列表");
			// put m_id into url
			String url = "https://api.carservice.example/interface/mechanic/user/user_list?" + "m_id=" + CApplication.instanse.getMyInfo().getM_id();
			HttpClientBiz.jsonSimpleGetter(url, MechanicListFragment.this, 2);
		}

		@Override
		public void onLoadMore() {
			Tools.showShort("到底了");
		}

	}

	private class MListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicked positions run one ahead of selectedMechanics, so position 1 maps to index 0.
			position -= 1;
			if ( selectedMechanics.size() < 1) {
				Tools.showShort("下拉列表更新");
			} else {
				Intent intent = new Intent(getActivity(), MechanicDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mechanic", selectedMechanics.get(position));
				intent.putExtras(bundle);
				// The selected m_id is stored in the application as well as passed in the bundle.
				CApplication.instanse.setM_id(selectedMechanics.get(position).getM_id());
				startActivity(intent);
			}
		}
	}

	private void showDialog() {
		// The positive button opens the dialer with the number filled in; ACTION_DIAL does not
		// place the call itself.
		new AlertDialog.Builder(mContext).setTitle("温馨提示").setMessage("客服电话:4000-000-000").setPositiveButton("拨打", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	// ////////////////left view
	private void initLeftView() {
		viewLeft = View.inflate(mContext, R.layout.layout_fragment_activity_main_popwin_brand, null);
		leftListView = (ListView) viewLeft.findViewById(R.id.lv_fragment_main_brand);

		leftSortView = (MyLetterListView) viewLeft.findViewById(R.id.mllv_fragment_main_brand);

		leftListView.setDivider(new ColorDrawable(0xffdfdfdf));
		leftListView.setDividerHeight(1);
		setLeftAdapter();
	}

	/**
	 * Called again on tag 1 so the brand list and its click handler use the reloaded cars list.
	 */
	private void setLeftAdapter() {
		bAdatper = new BrandListAdapter(mContext, cars);

		leftListView.setAdapter(bAdatper);

		leftSortView.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if (bAdatper != null) {
					// -1 means the adapter has no position for that letter, and the scroll
					// position is left as it is.
					if (bAdatper.getPostion(s) != -1) {
						leftListView.setSelection(bAdatper.getPostion(s));
					}
				}
			}

		});
		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row position indexes cars directly, so the adapter must list cars in the same
				// order.
				selectedBrand = cars.get(position).getCategory_name();
				// hide window & refresh repaireList
				refreshRepiarerList(0);
			}
		});
	}

	// ////////////////right adapter
	private void initRightView() {
		viewRight = (RelativeLayout) View.inflate(mContext, R.layout.layout_fragment_activity_main_popwin_area_sidebysidelistview, null);
		lvAreaCityParent = (FrameLayout) viewRight.findViewById(R.id.fl_fragment_maintainers_area_citiesparentview);
		lvAreaPro = (ListView) viewRight.findViewById(R.id.lv_fragment_maintainers_area_provincelistview);
		lvAreaCity = (ListView) viewRight.findViewById(R.id.lv_fragment_maintainers_area_citieslistview);
		tvAllChina = (TextView) viewRight.findViewById(R.id.tv_fragment_maintainers_aera_allprovince);
		tvAllCityInPro = (TextView) viewRight.findViewById(R.id.tv_fragment_maintainers_aera_allcities);

		lvAreaPro.setDivider(null);
		lvAreaCity.setDivider(null);

		// The city column stays hidden until a province is picked.
		lvAreaCityParent.setVisibility(View.INVISIBLE);

		setRightAdpaters();

		setRightListeners();
	}

	private void setRightAdpaters() {
		pAdapter = new ProvinceListAdapter(mContext,this);
		lvAreaPro.setAdapter(pAdapter);
	}

	private void setRightListeners() {
		tvAllChina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvAllChina.setTextColor(0xffea5404);
				// and gone city list view
				lvAreaCityParent.setVisibility(View.INVISIBLE);

				// Returns to nationwide mode: province highlights are cleared, the city column is
				// hidden and the list is re-filtered with tab 2 relabelled.
				selectedProvince = "全国";
				isProvinceSelected = true;
				setSelectedArea();
				lvAreaCityParent.setVisibility(View.INVISIBLE);
				// hide window & refresh repiarerList
				refreshRepiarerList(2);
			}
		});

		tvAllCityInPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvAllCityInPro.setTextColor(0xffea5404);
				// Clears the city highlights and falls back to province mode, so the list is
				// filtered by the province picked last.
				setSelectedAreaAllCity();
				selectedCity = "全省";
				isProvinceSelected = true;
				setSelectedAreaAllCity();
				refreshRepiarerList(2);
			}
		});

		lvAreaPro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setAllChinaAndProBlack();
				// A click on the highlighted province does nothing. Any other click selects it,
				// loads its cities, slides in the city column and clears the city flags. The list
				// is not re-filtered until a city or the all-cities entry is chosen.
				if (pFlags[position]) {
				} else {
					selectedProvince = province.get(position).getRegion_name();
					isProvinceSelected = true;
					setSelectedArea(true, position);

					cities = province.get(position).getSon();

					setSelectedArea(true, position);

					startCityAnim();
					cFlags = new boolean[cities.size()];
				}

			}
		});
		lvAreaCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Switches to city mode for the clicked city, highlights only that row and
				// re-filters with tab 2 relabelled.
				setAllChinaAndProBlack();
				setSelectedArea(false, position);
				selectedCity = cities.get(position).getRegion_name();
				isProvinceSelected = false;
				setSelectedArea(false, position);
				// hide window & refresh repaireList
				refreshRepiarerList(2);
			}
		});
	}

	private void setAllChinaAndProBlack() {
		tvAllChina.setTextColor(0xff333333);
		tvAllCityInPro.setTextColor(0xff333333);
	}

	private void startCityAnim() {
		// A new adapter is built each time, because cities now points to another province's list.
		setCAdapter();
		cAdapter.notifyDataSetChanged();
		lvAreaCityParent.setVisibility(View.VISIBLE);
		lvAreaCityParent.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.from_right_trans_anim));
	}

	private void setCAdapter() {
		cAdapter = new CityListAdapter(mContext, cities,this);
		lvAreaCity.setAdapter(cAdapter);
	}

	/**
	 * Single selection: a fresh all-false array is built and only one entry is set. For example,
	 * 34 provinces and position 5 leave pFlags[5] as the only true entry. The adapter is then
	 * invalidated so every row redraws its colour.
	 */
	private void setSelectedArea(boolean isProvinceChanged, int position) {
		if (isProvinceChanged) {
			pFlags = new boolean[province.size()];
			pFlags[position] = true;
			pAdapter.notifyDataSetInvalidated();
		} else {
			cFlags = new boolean[cities.size()];
			cFlags[position] = true;
			cAdapter.notifyDataSetInvalidated();
		}
	}

	// uncheck all provinces
	private void setSelectedArea() {
		// Recreating the array also resizes it to the current province list.
		pFlags = new boolean[province.size()];
		pAdapter.notifyDataSetInvalidated();

	}

	private void setSelectedAreaAllCity() {
		// just uncheck them all
		if (cities != null) {
			cFlags = new boolean[cities.size()];
			cAdapter.notifyDataSetInvalidated();
		}
	}

	// ////////////////middle adapter
	private void initMiddleView() {
	
		// The rate layout's root view is the ListView itself.
		viewMiddle = (ListView) View.inflate(mContext, R.layout.layout_fragment_activity_main_popwin_rate, null);
		viewMiddle.setAdapter(new RateListAdatper( ));
		viewMiddle.setDivider(new ColorDrawable(0xffdfdfdf));
		viewMiddle.setDividerHeight(1);
		viewMiddle.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on the rate popup rows being in the same order as rates and rateInit.
				selectedRate = position;
				refreshRepiarerList(1);
			}
		});
	}

	private boolean isShowing = false;
	private int selectedPosition = -1;

	@Override
	public boolean onTabClick(int position) {
		boolean result = false;
		if (position == selectedPosition && isShowing) {
			popWindowUp();
		} else {
			popWindowDown(position);
			isShowing = true;
		}
		selectedPosition = position;
		return result;
	}

	private void popWindowDown(int position) {
		popWindowUp();
		// Earlier popup content is removed before the view for this tab is added, so the frame
		// holds only one view at a time.
		popParent.removeAllViews();
		popParent.addView(views[position]);
		popParent.setVisibility(View.VISIBLE);
		popParent.startAnimation(popDownAnim);
		isShowing = true;
	}

	public void popWindowUp() {
		// Acts only while the panel is visible, and isShowing turns false at once even though GONE
		// is set only when the animation ends.
		if (popParent != null && popParent.getVisibility() == View.VISIBLE) {
			popParent.startAnimation(popUpAnim);
			isShowing = false;
		}
	}

}
