/*
 * Tests the mechanic list in MainActivity. open logs in, waits for the five listed mechanics, and
 * leaves main and list in fields. rows reads the names through the adapter; choose opens a filter
 * tab and taps labels in its panel using the recursive tap and shows helpers; pull fakes a drag
 * gesture. Tab 0 filters by brand, tab 1 by grade and tab 2 by area, and filters on different tabs
 * combine.
 */
package com.dravatec.mechanic;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.mechanic.model.entity.MechanicEntity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.MechanicDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Mechanic list: the stand-in's mechanics, pull to reload, the filter panels and opening a mechanic. */
public class MechanicListTest extends AppTestCase
{
	private MainActivity main;
	private ListView list;

	@Test
	public void listReloadsNarrowsAndOpensMechanic()
	{
		open();
		ListAdapter before = list.getAdapter();
		// The dialog left from the initial load; the pull must show a different one.
		Dialog first = ShadowDialog.getLatestDialog();
		pull();
		Dialog refreshing = ShadowDialog.getLatestDialog();
		assertNotSame(first, refreshing);
		assertEquals("正在刷新技师列表", shadowOf((ProgressDialog) refreshing).getMessage().toString());
		// A new adapter instance proves the list was rebuilt from the refreshed answer.
		waitUntil(() -> !refreshing.isShowing() && list.getAdapter() != before);
		assertEquals(asList("李强", "王建国", "陈明", "刘洋", "赵磊"), rows());

		choose(0, "丰田");
		assertEquals(asList("陈明", "刘洋"), rows());
		choose(1, "中级技师");
		assertEquals(asList("刘洋"), rows());
		// Row 1 is the first mechanic, here 刘洋, whose m_id is 2004.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		MechanicDetailActivity detail = next(MechanicDetailActivity.class);
		assertEquals("2004", ((MechanicEntity) detail.getIntent().getSerializableExtra("mechanic")).getM_id());
		choose(2, "浙江省", "杭州市");
		// With no match the list holds a single 暂无 row.
		assertEquals(asList("暂无"), rows());
	}

	@Test
	public void filtersMatchBrandSubstringGradeInitialAndCityOverProvince()
	{
		open();
		choose(0, "宝马");
		assertEquals(asList("李强"), rows());
		choose(0, "全选");
		choose(1, "高级技师");
		assertEquals(asList("陈明"), rows());
		choose(1, "全选");
		// Province then 全省 keeps the whole province; a city then narrows it, and 全国 removes the
		// area filter.
		choose(2, "广东省", "全省");
		assertEquals(asList("李强", "王建国"), rows());
		choose(2, "深圳市");
		assertEquals(asList("王建国"), rows());
		choose(2, "全国");
		assertEquals(5, rows().size());
	}

	@Test
	public void recycledRowOfAMechanicWithoutAvatarShowsTheDefaultHead()
	{
		open();
		// A fresh row for the first mechanic, whose avatar loads and replaces the default head.
		View row = list.getAdapter().getView(1, null, list);
		ImageView head = row.findViewById(R.id.iv_fragment_main_item_headimage);
		waitUntil(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.default_head);
		// Reusing that row for 赵磊, who has no avatar, must reset the image rather than keep the
		// previous one.
		list.getAdapter().getView(5, row, list);
		assertEquals("赵磊", ((TextView) row.findViewById(R.id.tv_fragment_main_item_name)).getText().toString());
		assertEquals(R.drawable.default_head, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void reloadedAreasAndBrandsReachTheirPanels()
	{
		open();
		// Feeds a new region and brand answer straight into CApplication's callback, as if a
		// reload had arrived; single quotes become double quotes to form JSON.
		CApplication.instanse.onSimpleJsonSuccess(1, ("{'errcode':'0','region':[{'region_name':'广东省','son':[{'region_name':'广州市'}]},"
				+ "{'region_name':'浙江省','son':[{'region_name':'杭州市'}]},{'region_name':'江苏省','son':[{'region_name':'南京市'}]},"
				+ "{'region_name':'四川省','son':[{'region_name':'成都市'}]},{'region_name':'湖北省','son':[{'region_name':'武汉市'}]}],"
				+ "'cate_name':[{'category_name':'宝马','initial':'B','cm_id':'2'},{'category_name':'福特','initial':'F','cm_id':'7'}]}")
				.replace('\'', '"'));
		// The reloaded brand 福特 now appears in the panel and matches 赵磊.
		choose(0, "福特");
		assertEquals(asList("赵磊"), rows());
		choose(2, "湖北省", "武汉市");
		assertEquals(asList("暂无"), rows());
	}

	@Test
	public void recreatedMainKeepsOneListAndTheUserPage()
	{
		open();
		// A second MainActivity is switched to the user tab and then recreated: the container must
		// hold two children rather than duplicates, and the user tab must stay checked.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.fl_activity_main_rightparent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.recreate();
		MainActivity recreated = controller.get();
		assertEquals(2, ((ViewGroup) recreated.findViewById(R.id.fl_activity_main_fmcontainer)).getChildCount());
		assertEquals(View.VISIBLE, recreated.findViewById(R.id.ll_activity_main_bottom_rightchecked).getVisibility());
		// Back on the user tab returns to the list tab.
		recreated.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, recreated.findViewById(R.id.ll_activity_main_bottom_leftchecked).getVisibility());
	}

	private void open()
	{
		main = login(USER_PHONE);
		list = main.findViewById(R.id.lv_fragment_main_listview);
		waitUntil(() -> list.getAdapter() != null && rows().size() == 5);
		// Seeded 孙涛 must not be listed.
		assertFalse(rows().contains("孙涛"));
	}

	private List<String> rows()
	{
		List<String> names = new ArrayList<String>();
		// Starts at 1 to skip row 0; a row without a name view is the empty-result row, itself a
		// TextView.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.tv_fragment_main_item_name);
			names.add((name == null ? (TextView) row : name).getText().toString());
		}
		return names;
	}

	private void choose(int tab, String... labels)
	{
		ViewGroup tabs = main.findViewById(R.id.et_fragment_main_expandabletabview);
		tabs.getChildAt(tab).findViewById(R.id.tb_fragment_main_togglebuttons).performClick();
		// The opened panel is the first child of the pop container.
		View panel = ((ViewGroup) main.findViewById(R.id.fl_fragment_main_pop)).getChildAt(0);
		for (String label : labels)
			assertTrue(label, tap(panel, label));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first over visible views: in a ListView the first adapter row showing the label is
	 * clicked, otherwise a TextView with that exact text; the result is performClick's.
	 */
	private static boolean tap(View view, String label)
	{
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof ListView)
		{
			ListView lv = (ListView) view;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
			{
				View row = lv.getAdapter().getView(i, null, lv);
				if (shows(row, label))
				{
					lv.performItemClick(row, i, i);
					return true;
				}
			}
			return false;
		}
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (tap(((ViewGroup) view).getChildAt(i), label))
					return true;
		return false;
	}

	/**
	 * The same visible-text search as tap, but it only reports a match.
	 */
	private static boolean shows(View view, String label)
	{
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView)
			return label.equals(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), label))
					return true;
		return false;
	}

	private void pull()
	{
		long t = SystemClock.uptimeMillis();
		// Down at y 5, a move to y 205 and an up, 50 ms apart: a 200-pixel downward drag that
		// starts the pull refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 205, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 205, 0));
	}
}
