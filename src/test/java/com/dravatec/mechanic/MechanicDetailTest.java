/*
 * Drives MechanicDetailActivity for seeded mechanics 2001 and 2002. openDetail logs in, finds the
 * mechanic's row in the main list by m_id, and waits until the detail request has filled the
 * bottom bar and the feedback counts. The third test instead opens the screen with only
 * CApplication's m_id set. Order checks read order 501 straight from ApiStandIn.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dravatec.mechanic.model.entity.MechanicDetailEntity;
import com.dravatec.mechanic.model.entity.MechanicEntity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.MechanicDetailActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.PayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.api.ApiStandIn;

/** Job 4: the mechanic's detail screen opened from the main list. */
public class MechanicDetailTest extends AppTestCase
{
	@Test
	public void showsMechanicFeedbacksAndConsults()
	{
		MechanicDetailActivity detail = openDetail("2001");
		assertEquals("李强", text(detail, R.id.tv_act_mechanicdetail_name));
		assertEquals("顶级专家", text(detail, R.id.tv_act_mechanicdetail_rate));
		assertEquals("奥迪 宝马", text(detail, R.id.tv_act_mechanicdetail_brand));
		// The counts cover three feedbacks while the summary shows only two rows.
		assertEquals("非常满意:2  满意:1  不满意:0", text(detail, R.id.tv_act_mechanicdetail_feedbackcounts));
		ViewGroup feedbacks = detail.findViewById(R.id.ll_act_mechanicdetail_feedbackcontentparent);
		assertEquals(2, feedbacks.getChildCount());
		// Phones are masked down to the first three and last four digits.
		assertEquals("138****0001", text(feedbacks.getChildAt(0), R.id.tv_act_maintainerdetails_feedbackcontent_phone));
		assertEquals("非常满意", text(feedbacks.getChildAt(0), R.id.tv_act_maintainerdetails_feedbackcontent_rate));
		assertEquals("138****0002", text(feedbacks.getChildAt(1), R.id.tv_act_maintainerdetails_feedbackcontent_phone));
		assertEquals("满意", text(feedbacks.getChildAt(1), R.id.tv_act_maintainerdetails_feedbackcontent_rate));

		// Clicking the summary swaps the detail body for the full list of three feedbacks; back
		// swaps it again instead of closing the screen.
		feedbacks.performClick();
		ListView all = detail.findViewById(R.id.lv_act_maintainerdetails_feedbackcontentparent);
		View body = detail.findViewById(R.id.sv_act_maintainerdetails_detailparent);
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals(View.GONE, body.getVisibility());
		assertEquals(3, all.getAdapter().getCount());
		detail.onBackPressed();
		assertEquals(View.VISIBLE, body.getVisibility());
		assertFalse(detail.isFinishing());

		assertEquals("立即咨询", text(detail, R.id.tv_act_mechanicdetail_consultnow));
		// For 2001 the button offers a consultation and leads to PayActivity, carrying the
		// mechanic as mechanicpay.
		detail.findViewById(R.id.tv_act_mechanicdetail_consultnow).performClick();
		PayActivity pay = next(PayActivity.class);
		assertEquals("2001", ((MechanicDetailEntity) pay.getIntent().getSerializableExtra("mechanicpay")).getM_id());
		assertEquals("李强", text(pay, R.id.tv_act_pay_name));
	}

	@Test
	public void openPaidOrderDialsTheMechanic()
	{
		MechanicDetailActivity detail = openDetail("2002");
		TextView button = detail.findViewById(R.id.tv_act_mechanicdetail_consultnow);
		assertEquals("立即拨打", button.getText().toString());
		// Mechanic 2002 has paid order 501, whose call has not begun, as the zero timestamp shows.
		assertEquals("0000-00-00 00:00:00", order("501").getString("call_begins"));
		button.performClick();
		// Dialling stamps call_begins on the server and turns the button to buying again.
		waitUntil(() -> "再次购买".equals(button.getText().toString()));
		assertNotEquals("0000-00-00 00:00:00", order("501").getString("call_begins"));
	}

	@Test
	public void openedWithoutTheListsSummaryDialsAndEnlargesFromTheDetails()
	{
		login(USER_PHONE);
		CApplication.instanse.setM_id("2002");
		// No mechanic extra: the screen must load everything from the m_id set above.
		MechanicDetailActivity detail = Robolectric.buildActivity(MechanicDetailActivity.class).setup().get();
		TextView button = detail.findViewById(R.id.tv_act_mechanicdetail_consultnow);
		waitUntil(() -> button.isShown() && "立即拨打".equals(button.getText().toString()));
		button.performClick();
		waitUntil(() -> "再次购买".equals(button.getText().toString()));
		assertNotEquals("0000-00-00 00:00:00", order("501").getString("call_begins"));
		// Tapping the head opens an enlarge dialog, which must not be a progress dialog.
		detail.findViewById(R.id.civ_act_mechanicdetail_head).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	private static MechanicDetailActivity openDetail(String mId)
	{
		MainActivity main = login(USER_PHONE);
		ListView list = main.findViewById(R.id.lv_fragment_main_listview);
		// Item 0 is not a mechanic, so the scan starts at row 1 once the list holds entities.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItem(1) instanceof MechanicEntity);
		int row = 1;
		while (!mId.equals(((MechanicEntity) list.getAdapter().getItem(row)).getM_id()))
			row++;
		list.performItemClick(null, row, row);
		MechanicDetailActivity detail = next(MechanicDetailActivity.class);
		assertEquals(mId, ((MechanicEntity) detail.getIntent().getSerializableExtra("mechanic")).getM_id());
		View bar = detail.findViewById(R.id.fl_act_mechanicdetial_bottombar);
		TextView counts = detail.findViewById(R.id.tv_act_mechanicdetail_feedbackcounts);
		// Both the bottom bar and the counts depend on the detail answer, so this waits for the
		// screen to finish loading.
		waitUntil(() -> bar.getVisibility() == View.VISIBLE && counts.getText().length() > 0);
		return detail;
	}

	private static JSONObject order(String consumeId)
	{
		// Linear search of ApiStandIn's orders by consume_id; a missing order fails the test.
		for (Object o : ApiStandIn.orders())
			if (consumeId.equals(((JSONObject) o).getString("consume_id")))
				return (JSONObject) o;
		throw new AssertionError("no order " + consumeId);
	}

	private static String text(Activity activity, int id)
	{
		// Going through the decor view lets one helper read both whole screens and inflated
		// feedback rows.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
