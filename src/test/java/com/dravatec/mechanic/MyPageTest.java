/*
 * Logs in as a mechanic or a plain user and opens the user tab of MainActivity, then checks its
 * numbers and the screens it starts: incoming calls with their filter, vouchers, advice and cash
 * out. myPage waits until CApplication holds incoming calls, outgoing calls and coupons and the
 * main list shows five mechanics, so every test starts from a loaded page. The small readers text,
 * row and statuses render and read views. submit fills the cash-out form and returns the one toast
 * that its click produces.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravatec.mechanic.model.dao.SPRWHelper;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.singleactivity.LoginActivity;
import com.dravatec.mechanic.view.userinfo.AdviceActivity;
import com.dravatec.mechanic.view.userinfo.CashOutActivity;
import com.dravatec.mechanic.view.userinfo.MyIncallActivity;
import com.dravatec.mechanic.view.userinfo.MyVoucherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.api.ApiStandIn;

/** The user tab and the screens it opens: incoming calls, vouchers, advice and cash out. */
public class MyPageTest extends AppTestCase
{
	private static MainActivity myPage(String phone)
	{
		MainActivity main = login(phone);
		// Clicking the right-hand tab opens the user page. The wait below covers the three lists
		// CApplication loads and the mechanic list.
		main.findViewById(R.id.fl_activity_main_rightparent).performClick();
		CApplication app = CApplication.instanse;
		waitUntil(() -> app.getMyIncall() != null && app.getMyOutcall() != null && app.getCouponListEntity() != null
				&& mechanics(main) == 5);
		return main;
	}

	private static int mechanics(MainActivity main)
	{
		ListView list = main.findViewById(R.id.lv_fragment_main_listview);
		// getCount includes the list's header views, so they are subtracted to count only mechanic
		// rows.
		return list.getCount() - list.getHeaderViewsCount();
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id)
	{
		// Looks the id up from the window's decor view, so any view in the activity's layout can
		// be read.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static View row(ListView list, int position)
	{
		// Renders a new view for each call, with no convertView, so rows never share state.
		return list.getAdapter().getView(position, null, list);
	}

	private static String statuses(ListView list)
	{
		StringBuilder s = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			s.append(text(row(list, i), R.id.tv_item_act_myincall_status)).append(' ');
		// Joins each row's status in list order, separated by spaces; trim drops the last space,
		// and an empty list gives "".
		return s.toString().trim();
	}

	@Test
	public void mechanicPageShowsHisNumbersSwitchesOrdersAndChangesAccount()
	{
		MainActivity main = myPage("13900000001");
		// The feedback counts arrive after the page loads, so the test waits for one of them
		// before reading the rest. The phone keeps its first three and last four digits. Income
		// traces as 650 earned minus 200 withdrawn, leaving 450.
		waitUntil(() -> "2".equals(text(main, R.id.tv_view_simechanic_verygood)));
		assertEquals("139****0001", text(main, R.id.fragment_myinfo_regist_phonenum));
		assertEquals("6", text(main, R.id.tv_fm_registeduser_myincallscount));
		assertEquals("￥ 0", text(main, R.id.tv_fm_registeduser_vouchercount));
		assertEquals("1", text(main, R.id.tv_view_simechanic_good));
		assertEquals("0", text(main, R.id.tv_view_simechanic_notgood));
		assertEquals("￥650", text(main, R.id.tv_view_simechanic_allincome));
		assertEquals("￥200", text(main, R.id.tv_view_simechanic_hadgetcash));
		assertEquals("￥450", text(main, R.id.view_ismechanic_minemoneyleft));

		// Receiving starts checked. Choosing refuse sends the change, ApiStandIn records
		// is_authority 1 for mechanic 2001, and the main list drops from five mechanics to four.
		assertTrue(((RadioButton) main.findViewById(R.id.rb_fm_userinfo_recieve)).isChecked());
		main.findViewById(R.id.rb_fm_userinfo_refuse).performClick();
		waitForToast("状态修改成功");
		assertEquals("1", ApiStandIn.user("2001").getString("is_authority"));
		waitUntil(() -> mechanics(main) == 4);

		// Changing account starts LoginActivity, finishes the main screen, clears CApplication's
		// user info and makes the first-launch check report true again.
		main.findViewById(R.id.bt_title_changeaccount).performClick();
		next(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertNull(CApplication.instanse.getMyInfo());
		assertTrue(SPRWHelper.isFirstTimeLaunchCheck(main));
	}

	@Test
	public void incomingCallsShowMaskedCallersAndFilterBySuccess()
	{
		MainActivity main = myPage("13900000001");
		main.findViewById(R.id.ll_fm_registeduser_myincalls).performClick();
		MyIncallActivity calls = next(MyIncallActivity.class);
		ListView list = calls.findViewById(R.id.lv_act_incall_mainlist);
		// The six statuses keep the server's order. A failed call hides its income as INVISIBLE,
		// which keeps the row's layout, while a finished one shows 收入:￥50. Callers' phones are
		// masked like the user's own.
		assertEquals("未接通 已完成 未接通 已完成 已完成 已完成", statuses(list));
		View failed = row(list, 0), finished = row(list, 1);
		assertEquals("138****0002", text(failed, R.id.tv_item_act_myincall_phone));
		assertEquals(View.INVISIBLE, failed.findViewById(R.id.tv_item_act_myincall_income).getVisibility());
		assertEquals("138****0001", text(finished, R.id.tv_item_act_myincall_phone));
		assertEquals("收入:￥50", text(finished, R.id.tv_item_act_myincall_income));
		assertEquals(View.VISIBLE, finished.findViewById(R.id.tv_item_act_myincall_income).getVisibility());

		// The filter panel must be opened before each choice. Success keeps the four finished
		// calls and failed keeps the two missed ones, which together make the six above.
		calls.findViewById(R.id.rl_act_incall_filterbt).performClick();
		calls.findViewById(R.id.tv_act_incall_filter_success).performClick();
		assertEquals("已完成 已完成 已完成 已完成", statuses(list));
		calls.findViewById(R.id.rl_act_incall_filterbt).performClick();
		calls.findViewById(R.id.tv_act_incall_filter_failed).performClick();
		assertEquals("未接通 未接通", statuses(list));
	}

	@Test
	public void vouchersShowTotalAndValidityOfUsableOnes()
	{
		MainActivity main = myPage(USER_PHONE);
		// The plain user has 6 orders and 3 vouchers, whose total of 50 is the 20 + 20 + 10
		// checked below.
		assertEquals("6", text(main, R.id.tv_fm_registeduser_myoutcallscount));
		assertEquals("3", text(main, R.id.tv_fm_registeduser_voucherpop));
		assertEquals("￥ 50", text(main, R.id.tv_fm_registeduser_vouchercount));
		main.findViewById(R.id.ll_fm_registeduser_myvoucher).performClick();
		MyVoucherActivity vouchers = next(MyVoucherActivity.class);
		ListView list = vouchers.findViewById(R.id.lv_act_myvoucherlist_mainlist);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("您目前可用代金券金额: ￥50", text(row(list, 0), R.id.tv_header_act_myvoucherlist));
		// The header and footer views are subtracted from the count. Item rows therefore start at
		// position 1, so coupon i + 1 is read from row i + 1.
		assertEquals(3, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		String[] values = { "20", "20", "10" };
		for (int i = 0; i < 3; i++)
		{
			JSONObject coupon = ApiStandIn.coupon(String.valueOf(i + 1));
			String provided = coupon.getString("provide_time"), deadline = coupon.getString("deadline");
			View row = row(list, i + 1);
			assertEquals("￥" + values[i], text(row, R.id.tv_item_act_myvoucherlist_price));
			// Month and day are cut from the timestamps at characters 5 to 7 and 8 to 10, which
			// assumes a year-month-day layout, and are placed around 月 and 日.
			assertEquals("有效期" + provided.substring(5, 7) + "月" + provided.substring(8, 10) + "日-" + deadline.substring(5, 7) + "月"
					+ deadline.substring(8, 10) + "日", text(row, R.id.tv_item_act_myvoucherlist_validate));
		}
	}

	@Test
	public void failedVoucherRequestLeavesTheScreenUsable()
	{
		login(USER_PHONE);
		waitUntil(() -> CApplication.instanse.getCouponListEntity() != null);
		// answerOnce makes the next request to the coupon path fail with status 500 and an HTML
		// body. The wait above keeps the coupon request started by login from using up that one
		// failure. After the error toast, the intro button must still work without closing the
		// screen.
		ApiStandIn.answerOnce("/interface/mechanic/coupon/getCoupon", 500, "<html>Internal Server Error</html>");
		MyVoucherActivity vouchers = Robolectric.buildActivity(MyVoucherActivity.class).setup().get();
		waitForToast("获取代金券列表失败, 请稍后再试");
		vouchers.findViewById(R.id.bt_act_myvoucherlist_introducewindow).performClick();
		assertFalse(vouchers.isFinishing());
	}

	@Test
	public void adviceNeedsTextAndReachesTheServer()
	{
		MainActivity main = myPage(USER_PHONE);
		main.findViewById(R.id.ll_fm_registeduser_advice).performClick();
		AdviceActivity advice = next(AdviceActivity.class);
		advice.findViewById(R.id.tv_act_advice_submit).performClick();
		waitForToast("请填写建议后再提交");
		// The text holds &, %, + and =, which would be altered in a form-encoded body unless
		// encoded, so the exact match below shows they arrive unchanged.
		String text = "夜间服务&价格低 满意度100% a+b=c";
		type(advice, R.id.et_act_advice_editbody, text);
		advice.findViewById(R.id.tv_act_advice_submit).performClick();
		// The screen finishes on success, and the latest toast is then the thank-you message.
		waitUntil(advice::isFinishing);
		assertEquals("提交成功, 感谢您的建议.", ShadowToast.getTextOfLatestToast());
		JSONArray feedbacks = ApiStandIn.feedbacks();
		assertEquals(1, feedbacks.size());
		assertEquals("1001", feedbacks.getJSONObject(0).getString("m_id"));
		assertEquals(text, feedbacks.getJSONObject(0).getString("content"));
	}

	@Test
	public void cashOutRequestIsPendingAndASecondIsRefused()
	{
		MainActivity main = myPage("13900000001");
		main.findViewById(R.id.ll_fm_registeduser_getcashbt).performClick();
		CashOutActivity cash = next(CashOutActivity.class);
		// The remain extra carries the 450 balance from the page, which the screen shows with 元
		// appended.
		assertEquals(450, cash.getIntent().getIntExtra("remain", 0));
		assertEquals("450元", text(cash, R.id.tv_act_cashout_moneyremain));
		// The first request for 200 is recorded for mechanic 2001 with status 0. A second request
		// for 300 gets the already-applied toast, and the recorded count stays at one.
		assertEquals("请耐心等待, 客服会主动与您联系.", submit(cash, "200", "6222000011112222", "李强"));
		JSONArray withdraws = ApiStandIn.withdraws();
		assertEquals(1, withdraws.size());
		assertEquals("2001", withdraws.getJSONObject(0).getString("m_id"));
		assertEquals("200", withdraws.getJSONObject(0).getString("money"));
		assertEquals("0", withdraws.getJSONObject(0).getString("status"));
		assertEquals("您已申请过提现, 请耐心等待客服与您联系.", submit(cash, "300", "6222000011112222", "李强"));
		assertEquals(1, ApiStandIn.withdraws().size());
	}

	@Test
	public void cashOutBelowHundredShowsTheNotice()
	{
		MainActivity main = myPage("13900000003");
		main.findViewById(R.id.ll_fm_registeduser_getcashbt).performClick();
		// This account's balance is under 100, so the click shows a notice dialog instead of
		// starting CashOutActivity. The null next activity below shows that nothing was started.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		ArrayList<View> found = new ArrayList<View>();
		notice.getWindow().getDecorView().findViewsWithText(found, "余额满100元才能提现", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void cashOutChecksItsFieldsBeforeSending()
	{
		// Built directly with remain 450 and no login, since every check here runs before anything
		// is sent.
		CashOutActivity cash = Robolectric.buildActivity(CashOutActivity.class, new Intent().putExtra("remain", 450)).setup().get();
		// The checks run in this order: amount, account, name, whole number, not above the balance
		// (500 > 450), then the 100 to 1000 range (99). Each case fills every earlier field, so
		// exactly one check fails, and no withdrawal is ever recorded.
		assertEquals("请填写提现金额", submit(cash, "", "", ""));
		assertEquals("请填写提现账户", submit(cash, "200", "", ""));
		assertEquals("请填写户主姓名", submit(cash, "200", "6222000011112222", ""));
		assertEquals("请输入一个整数金额", submit(cash, "200.5", "6222000011112222", "李强"));
		assertEquals("提现金额不能大于余额", submit(cash, "500", "6222000011112222", "李强"));
		assertEquals("提现金额必须为100~1000的整数", submit(cash, "99", "6222000011112222", "李强"));
		assertTrue(ApiStandIn.withdraws().isEmpty());
	}

	private static String submit(CashOutActivity cash, String money, String account, String name)
	{
		type(cash, R.id.et_act_cashout_inputbox, money);
		type(cash, R.id.et_act_cashout_count, account);
		type(cash, R.id.et_act_cashout_name, name);
		// Clearing the last toast makes the wait below see only the toast from this click. Without
		// it, an earlier toast would satisfy the wait at once.
		ShadowToast.reset();
		cash.findViewById(R.id.tv_act_cashout_submit).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
