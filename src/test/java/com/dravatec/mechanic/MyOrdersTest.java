/*
 * Drives MyOutcallActivity under Robolectric against the order list ApiStandIn serves. It checks
 * how each row is classed from its payment time and call status, what the dial and rating buttons
 * start, and how a rating reaches the mechanic's comments. openOrders logs in, builds the activity
 * and waits for the list's adapter. rows renders every position into a new view, and text and
 * shown read one child of a row. Tests that feed their own data call onSimpleJsonSuccess with
 * request code 11 after openOrders, so rows then reads the injected list.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dravatec.mechanic.model.entity.MechanicDetailEntity;
import com.dravatec.mechanic.model.entity.MyOutcallEntity;
import com.dravatec.mechanic.view.mechanicdetailandpay.PayActivity;
import com.dravatec.mechanic.view.userinfo.EvaluateMechanicActivity;
import com.dravatec.mechanic.view.userinfo.MyOutcallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.api.ApiStandIn;

/** Jobs 9 and 10: my orders as the stand-in's times class them, their buttons, and rating a finished one. */
public class MyOrdersTest extends AppTestCase
{
	@Test
	public void ordersAreClassedByTimeAndTheirButtonsAct()
	{
		View[] rows = rows(openOrders());
		// Six orders are expected, in the order the list shows them for the logged-in user.
		String[] ids = { "501", "502", "503", "504", "505", "509" };
		assertEquals(ids.length, rows.length);
		for (int i = 0; i < ids.length; i++)
		{
			assertEquals("订单号: MS00000" + ids[i], text(rows[i], R.id.tv_item_act_myoutcall_ordernum));
			// Rows 2, 4 and 5 (orders 503, 505, 509) count as finished and show the rating link.
			// Row 3 (504) is not finished but overdue, yet its dial button also reads "再次购买".
			// Trace for i = 3: finished is false, so the link is hidden, while the dial label
			// takes the i == 3 branch.
			boolean finished = i == 2 || i >= 4;
			assertEquals(finished, shown(rows[i], R.id.tv_item_act_myoutcall_saysomething));
			assertEquals(finished || i == 3 ? "再次购买" : "联系技师", text(rows[i], R.id.tv_item_act_myoutcall_dial));
		}
		assertEquals("已付款 未使用", text(rows[0], R.id.tv_item_act_myoutcall_status));
		assertEquals("付款后有效周期48小时，还剩", text(rows[0], R.id.tv_item_act_myoutcall_greytv1));
		// Either 44 or 45 is accepted as the whole hours left of the 48-hour window for order 501.
		assertTrue(text(rows[0], R.id.tv_item_act_myoutcall_orangetv1).matches("4[45]"));
		assertEquals("已付款 未使用", text(rows[1], R.id.tv_item_act_myoutcall_status));
		// Only row 1 has a call duration, shown after the label as 95, and only then is the
		// 3-minute marker visible.
		assertTrue(text(rows[1], R.id.tv_item_act_myoutcall_greytv1).endsWith("本次通话:95"));
		assertTrue(shown(rows[1], R.id.tv_item_act_myoutcall_3minute));
		assertTrue(text(rows[2], R.id.tv_item_act_myoutcall_greytv1).endsWith("本次通话:420"));
		// An overdue row uses the other grey text, which has no countdown, plus the green alert
		// icon.
		assertEquals("付款后有效期周期48小时，", text(rows[3], R.id.tv_item_act_myoutcall_greytv1));
		assertTrue(shown(rows[3], R.id.iv_item_act_myoutcall_greenalerticon));

		// Dialing an unused paid order requests the call. The alert title proves this, and so does
		// call_begins in ApiStandIn moving off the zero timestamp.
		rows[0].findViewById(R.id.tv_item_act_myoutcall_dial).performClick();
		assertEquals("通话申请成功", shadowOf(alert()).getTitle().toString());
		assertNotEquals("0000-00-00 00:00:00", order("501").getString("call_begins"));

		// On a finished order the dial button opens PayActivity for the same mechanic (2001), and
		// the rating link opens EvaluateMechanicActivity with that row's entity (consume_id 503).
		rows[2].findViewById(R.id.tv_item_act_myoutcall_dial).performClick();
		PayActivity pay = next(PayActivity.class);
		assertEquals("2001", ((MechanicDetailEntity) pay.getIntent().getSerializableExtra("mechanicpay")).getM_id());
		rows[2].findViewById(R.id.tv_item_act_myoutcall_saysomething).performClick();
		EvaluateMechanicActivity rate = next(EvaluateMechanicActivity.class);
		assertEquals("503", ((MyOutcallEntity.MyOutcallDetailEntity) rate.getIntent().getSerializableExtra("evaluate")).getConsume_id());
	}

	@Test
	public void orderTurnsOverdueAt48Hours()
	{
		MyOutcallActivity orders = openOrders();
		// curr_time is 48 hours minus one second after order 601 was paid and exactly 48 hours
		// after 602 was paid. Single quotes keep the JSON readable, and replace turns them into
		// double quotes after concatenation.
		orders.onSimpleJsonSuccess(11, ("{'errcode':'0','curr_time':'2024-05-10 12:00:00','list':[" + call("601", "2024-05-08 12:00:01")
				+ "," + call("602", "2024-05-08 12:00:00") + "]}").replace('\'', '"'));
		View[] rows = rows(orders);
		assertEquals("付款后有效周期48小时，还剩", text(rows[0], R.id.tv_item_act_myoutcall_greytv1));
		// With one second left the count shows 0, so hours are whole and 601 stays callable. At
		// exactly 48 hours, 602 below is overdue, so the boundary itself counts as expired.
		assertEquals("0", text(rows[0], R.id.tv_item_act_myoutcall_orangetv1));
		assertEquals("联系技师", text(rows[0], R.id.tv_item_act_myoutcall_dial));
		assertEquals("付款后有效期周期48小时，", text(rows[1], R.id.tv_item_act_myoutcall_greytv1));
		assertTrue(shown(rows[1], R.id.iv_item_act_myoutcall_greenalerticon));
		assertEquals("再次购买", text(rows[1], R.id.tv_item_act_myoutcall_dial));
	}

	@Test
	public void recycledRowsShowTheirOwnStatusAndFiltersWithoutMatchesEmptyTheList()
	{
		MyOutcallActivity orders = openOrders();
		ListView list = orders.findViewById(R.id.lv_act_outcall_mainlist);
		// Position 0 is rendered fresh, then that view is passed back as convertView for position
		// 2. This checks that a reused view gets the finished status instead of keeping row 0's.
		View recycled = list.getAdapter().getView(0, null, list);
		assertEquals("已付款 未使用", text(recycled, R.id.tv_item_act_myoutcall_status));
		list.getAdapter().getView(2, recycled, list);
		assertEquals("已完成", text(recycled, R.id.tv_item_act_myoutcall_status));

		// The only order is pending (call_status 1, paid two hours earlier), so the success filter
		// must match nothing.
		orders.onSimpleJsonSuccess(11, ("{'errcode':'0','curr_time':'2024-05-10 12:00:00','list':[" + call("601", "2024-05-10 10:00:00")
				+ "]}").replace('\'', '"'));
		orders.findViewById(R.id.tv_act_outcall_success).performClick();
		assertEquals(0, rows(orders).length);
		// call_status is switched to 3 in the single-quoted template, before the quotes are
		// converted, so the replace pattern still matches. The failure filter must then match
		// nothing either.
		orders.onSimpleJsonSuccess(11, ("{'errcode':'0','curr_time':'2024-05-10 12:00:00','list':["
				+ call("602", "2024-05-10 10:00:00").replace("'call_status':'1'", "'call_status':'3'") + "]}").replace('\'', '"'));
		orders.findViewById(R.id.tv_act_outcall_failure).performClick();
		assertEquals(0, rows(orders).length);
	}

	@Test
	public void ratingNeedsALabelAndReachesTheMechanicsComments()
	{
		// Row 2 is finished order 503, rated through its rating link.
		rows(openOrders())[2].findViewById(R.id.tv_item_act_myoutcall_saysomething).performClick();
		EvaluateMechanicActivity rate = next(EvaluateMechanicActivity.class);
		ViewGroup labels = rate.findViewById(R.id.mtv_act_evaluate_tab);
		// Each radio button loads its own label set into the tab group, and radio2 replaces the
		// labels radio1 put there.
		rate.findViewById(R.id.rb_act_evaluate_radio1).performClick();
		assertEquals("专业 耐心 解答清楚 态度好", tags(labels));
		rate.findViewById(R.id.rb_act_evaluate_radio2).performClick();
		assertEquals("解答到位 比较专业 回复及时", tags(labels));
		// With no label selected, submitting only raises the prompt toast.
		rate.findViewById(R.id.tv_act_evaluate_submit).performClick();
		assertEquals("请选择评价内容", ShadowToast.getTextOfLatestToast());
		// Children 0 and 2 are the first and third of radio2's labels. They arrive in the comment
		// joined by a comma, with label_type 11 and the logged-in user 1001 as valuator.
		labels.getChildAt(0).performClick();
		labels.getChildAt(2).performClick();
		rate.findViewById(R.id.tv_act_evaluate_submit).performClick();
		waitForToast("评价成功");
		JSONObject rating = ApiStandIn.comments("2001").getJSONObject(0);
		assertEquals("503", rating.getString("orders_id"));
		assertEquals("11", rating.getString("label_type"));
		assertEquals("解答到位,回复及时", rating.getString("content"));
		assertEquals("1001", rating.getString("valuator_id"));
		assertTrue(rate.isFinishing());
	}

	private static MyOutcallActivity openOrders()
	{
		login(USER_PHONE);
		// setup runs the create, start and resume steps. The orders load after that, hence the
		// wait for the adapter below.
		MyOutcallActivity orders = Robolectric.buildActivity(MyOutcallActivity.class).setup().get();
		ListView list = orders.findViewById(R.id.lv_act_outcall_mainlist);
		waitUntil(() -> list.getAdapter() != null);
		return orders;
	}

	private static View[] rows(MyOutcallActivity orders)
	{
		ListView list = orders.findViewById(R.id.lv_act_outcall_mainlist);
		// A missing adapter counts as zero rows, so an empty filter result can be asserted as
		// length 0 either way.
		View[] rows = new View[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getAdapter().getView(i, null, list);
		return rows;
	}

	/**
	 * Builds one order in single-quoted JSON for mechanic 2002. It has call_status 1 and an empty
	 * callDuration, its ordersn is MS plus the id, and callers must convert the quotes after
	 * concatenating.
	 */
	private static String call(String id, String paid)
	{
		return "{'consume_id':'" + id + "','ordersn':'MS" + id + "','c_date':'" + paid + "','callDuration':'','call_status':'1',"
				+ "'person':{'m_id':'2002','m_name':'王建国','grade_name':'特级技师','profess_name':'奔驰,本田','m_price':'40'}}";
	}

	private static String tags(ViewGroup labels)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < labels.getChildCount(); i++)
			s.append(i > 0 ? " " : "").append(((TextView) labels.getChildAt(i)).getText());
		return s.toString();
	}

	private static JSONObject order(String consumeId)
	{
		// Linear search over ApiStandIn's orders by consume_id. An unknown id fails the test with
		// an AssertionError instead of returning null.
		for (Object o : ApiStandIn.orders())
			if (consumeId.equals(((JSONObject) o).getString("consume_id")))
				return (JSONObject) o;
		throw new AssertionError("no order " + consumeId);
	}

	private static boolean shown(View row, int id)
	{
		// A missing view id throws a NullPointerException here, as it does in text below.
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
