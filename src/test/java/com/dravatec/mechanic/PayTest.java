/*
 * Pays for mechanic 2001 from MechanicDetailActivity, once by WeChat with the SDK's result set for
 * the test and once by vouchers through ChooseVoucherActivity. It then checks the orders and
 * coupons that ApiStandIn records. openDetail logs in, finds 2001 in the main list and builds the
 * detail screen from the captured intent as a controller, so tests can pause and resume it.
 * consult opens PayActivity from there, and payByWeChat runs one full payment round. Orders are
 * read as the last entry of ApiStandIn's list, so each step must add at most one order before it
 * is read.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravatec.mechanic.model.entity.MechanicEntity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.ChooseVoucherActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.MechanicDetailActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.PayActivity;
import com.dravatec.mechanic.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.api.ApiStandIn;

/** Jobs 5 and 6: paying for mechanic 2001 by WeChat and by vouchers, from his detail screen. */
public class PayTest extends AppTestCase
{
	@Test
	public void weChatCancelLeavesOrderUnpaidAndPaidOrdersAreCalledFromDialogOrLater()
	{
		ActivityController<MechanicDetailActivity> detail = openDetail();
		TextView button = detail.get().findViewById(R.id.tv_act_mechanicdetail_consultnow);
		// An unpaid round creates an order from user 1001 to mechanic 2001 that stays at status 1,
		// and the screen reports a cancel.
		JSONObject order = payByWeChat(detail, false);
		assertEquals("2001", order.getString("m_id"));
		assertEquals("1001", order.getString("from_m_id"));
		assertEquals("1", order.getString("orders_status"));
		AlertDialog alert = alert();
		assertEquals("您取消了订单。", shadowOf(alert).getMessage().toString());
		assertEquals("1", lastOrder().getString("orders_status"));
		alert.dismiss();

		// A paid round shows the paid dialog. Its pay button requests the call at once for the
		// same ordersn, and the detail button then turns to 再次购买.
		order = payByWeChat(detail, true);
		paidDialog().findViewById(R.id.tv_pay_alert_dopay).performClick();
		waitUntil(() -> "再次购买".equals(button.getText().toString()));
		assertEquals(order.getString("ordersn"), lastOrder().getString("ordersn"));
		assertNotEquals("0000-00-00 00:00:00", lastOrder().getString("call_begins"));

		// Cancelling the paid dialog leaves the button on 立即拨打. Pressing that later still requests
		// the call for the order just paid.
		order = payByWeChat(detail, true);
		paidDialog().findViewById(R.id.tv_pay_alert_cancel).performClick();
		assertEquals("立即拨打", button.getText().toString());
		button.performClick();
		waitUntil(() -> "再次购买".equals(button.getText().toString()));
		assertEquals(order.getString("ordersn"), lastOrder().getString("ordersn"));
		assertNotEquals("0000-00-00 00:00:00", lastOrder().getString("call_begins"));
	}

	@Test
	public void vouchersCoverThePriceThenPayAndRequestTheCall()
	{
		PayActivity pay = consult(openDetail());
		waitUntil(() -> CApplication.instanse.getCouponListEntity() != null);
		pay.findViewById(R.id.cb_act_pay_vouchercb).performClick();
		// Choosing vouchers clears the WeChat box, so the two payment choices are exclusive.
		assertFalse(((CheckBox) pay.findViewById(R.id.cb_act_pay_weichatcb)).isChecked());
		pay.findViewById(R.id.tv_act_pay_dopayment).performClick();
		ChooseVoucherActivity choose = next(ChooseVoucherActivity.class);
		ListView list = choose.findViewById(R.id.ll_act_choosevoucher_list);
		TextView submit = choose.findViewById(R.id.tv_act_choosevoucher_submitbt);
		waitUntil(() -> list.getChildCount() == 3);
		CheckBox[] boxes = new CheckBox[3];
		for (int i = 0; i < 3; i++)
			boxes[i] = list.getChildAt(i).findViewById(R.id.cb_item_act_choosevoucher_checkbox);
		// The first voucher starts checked. Trace: 50 − 20 leaves 30, the second voucher brings it
		// to 10, and the third covers the price, which makes the button clickable. Unchecking the
		// third brings back 10. The last click checks it again, so all three are used.
		assertTrue(boxes[0].isChecked());
		assertFalse(boxes[1].isChecked());
		assertEquals("还差30元", submit.getText().toString());
		boxes[1].performClick();
		assertEquals("还差10元", submit.getText().toString());
		assertFalse(submit.isClickable());
		boxes[2].performClick();
		assertEquals("立即使用", submit.getText().toString());
		assertTrue(submit.isClickable());
		boxes[2].performClick();
		assertEquals("还差10元", submit.getText().toString());
		assertFalse(submit.isClickable());
		boxes[2].performClick();

		submit.performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay_alert_dopay) != null);
		JSONObject order = lastOrder();
		// The voucher payment records the order at status 2 and marks all three coupons with
		// status 1.
		assertEquals("2", order.getString("orders_status"));
		assertEquals("2001", order.getString("m_id"));
		for (String id : new String[] { "1", "2", "3" })
			assertEquals("1", ApiStandIn.coupon(id).getString("status"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay_alert_dopay).performClick();
		assertEquals("通话申请成功", shadowOf(alert()).getTitle().toString());
		assertNotEquals("0000-00-00 00:00:00", lastOrder().getString("call_begins"));
	}

	private static ActivityController<MechanicDetailActivity> openDetail()
	{
		MainActivity main = login(USER_PHONE);
		ListView list = main.findViewById(R.id.lv_fragment_main_listview);
		// Position 0 is not a mechanic, so the search starts at row 1 and waits until that row
		// holds a MechanicEntity.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItem(1) instanceof MechanicEntity);
		int row = 1;
		while (!"2001".equals(((MechanicEntity) list.getAdapter().getItem(row)).getM_id()))
			row++;
		// Robolectric does not start the next activity itself. The intent the click started is
		// therefore taken and used to build the detail screen, which is ready once its consult
		// button shows.
		list.performItemClick(null, row, row);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MechanicDetailActivity> detail = Robolectric.buildActivity(MechanicDetailActivity.class, intent).setup();
		TextView button = detail.get().findViewById(R.id.tv_act_mechanicdetail_consultnow);
		waitUntil(() -> button.isShown());
		return detail;
	}

	private static PayActivity consult(ActivityController<MechanicDetailActivity> detail)
	{
		detail.get().findViewById(R.id.tv_act_mechanicdetail_consultnow).performClick();
		// Pausing the detail screen as leaving it would means the resume in payByWeChat runs the
		// return to it through the lifecycle.
		detail.pause();
		return next(PayActivity.class);
	}

	/** Pays by WeChat from the detail screen; when paid, WeChat's server tells the stand-in. Returns the new order. */
	private static JSONObject payByWeChat(ActivityController<MechanicDetailActivity> detail, boolean paid)
	{
		// Only a paid round sets the test pay result. An unpaid round leaves it unset, and the
		// screen then reports a cancel.
		if (paid)
			WXAPIFactory.setPayResultForTest(0);
		PayActivity pay = consult(detail);
		assertTrue(((CheckBox) pay.findViewById(R.id.cb_act_pay_weichatcb)).isChecked());
		pay.findViewById(R.id.tv_act_pay_dopayment).performClick();
		// PayActivity finishes after handing off to WeChat. For a paid round, wxPaid then marks
		// the order paid by its ordersn as WeChat's server notice would, before the result screen
		// is taken and the detail screen resumed.
		waitUntil(pay::isFinishing);
		if (paid)
			ApiStandIn.wxPaid(lastOrder().getString("ordersn"));
		next(WXPayEntryActivity.class);
		detail.resume();
		return lastOrder();
	}

	private static Dialog paidDialog()
	{
		// Waits for a showing dialog that contains the pay button, so that only the paid dialog is
		// accepted.
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay_alert_dopay) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static JSONObject lastOrder()
	{
		JSONArray orders = ApiStandIn.orders();
		// An empty order list makes the index -1 and throws.
		return orders.getJSONObject(orders.size() - 1);
	}
}
