/*
 * Shows the signed-in mechanic's profile page: masked phone, name, grade, specialties, income
 * totals, feedback counts, incall, outcall and voucher counts, and an accept/refuse toggle for
 * taking orders. All data is read from the CApplication singleton. onResume fills every view and
 * registers for app callbacks, onPause and onDestroy unregister, and onAppCall refreshes only the
 * part that matches its tag. Users who are not verified mechanics see the mechanic sections hidden
 * and the toggle locked, and their cash button opens profile editing. Changing the toggle sends an
 * editAuthority request. isReceive flips only on success, and a failure sets the radios back to
 * match it.
 */
package com.dravatec.mechanic.view.userinfo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.controller.CAppCallable;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.CouponListEntity;
import com.dravatec.mechanic.model.entity.MyIncallListEntity;
import com.dravatec.mechanic.model.entity.UserInfoEntity;
import com.dravatec.mechanic.model.util.BitmapHelper;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.edituserinfo.EditMyinfoActivity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.singleactivity.LoginActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

/**
 * 用户信息Fragment
 */
public class UserFragment extends Fragment implements CAppCallable,
		HttpClientBiz.JsonListener {

	@ViewInject(R.id.iv_act_registeduser_headiv)
	private ImageView myHeader;
	@ViewInject(R.id.fragment_myinfo_regist_phonenum)
	TextView tvMyNumber;
	@ViewInject(R.id.tv_view_ismechanic_myname)
	TextView myName;
	@ViewInject(R.id.tv_view_simechanic_notgood)
	TextView tvNotGood;
	@ViewInject(R.id.tv_view_ismechanic_rate)
	TextView myRate;
	@ViewInject(R.id.tv_view_simechanic_bangbangcer)
	TextView myCertification;
	@ViewInject(R.id.tv_view_simechanic_brand)
	TextView tvMyGoodat;

	@ViewInject(R.id.tv_fm_registeduser_myoutcallscount)
	TextView outcallCount;
	@ViewInject(R.id.tv_fm_registeduser_myincallscount)
	TextView incallCount;
	@ViewInject(R.id.tv_fm_registeduser_vouchercount)
	TextView voucherCount;
	@ViewInject(R.id.tv_fm_registeduser_voucherpop)
	TextView voucherPop;
	@ViewInject(R.id.tv_view_ismechanic_gecashbt)
	TextView tvCashOrRegist;

	@ViewInject(R.id.tv_view_simechanic_allincome)
	TextView tvMoneyAll;
	@ViewInject(R.id.tv_view_simechanic_hadgetcash)
	TextView tvMoneyCashout;
	@ViewInject(R.id.view_ismechanic_minemoneyleft)
	TextView tvMoneyRemain;
	@ViewInject(R.id.tv_view_simechanic_verygood)
	TextView tvVeryGood;
	@ViewInject(R.id.tv_view_simechanic_good)
	TextView tvGood;
	/**
	 * Computed once in onCreateView from the income and withdraw_money strings. initValues shows
	 * these values but does not recompute them.
	 */
	private int all = 0;
	private int remain = 0;
	private int cashout = 0;
	@ViewInject(R.id.ll_fm_user_moneyparent)
	View registedMoney;
	@ViewInject(R.id.ll_fm_user_unregisteduser)
	View registNow;
	@ViewInject(R.id.ll_fm_registeduser_myincalls)
	View myIncall;

	@ViewInject(R.id.ll_fm_user_mechanicinfo)
	View llMechanic;
	
	@ViewInject(R.id.ll_fm_user_authory)
	View authoButtons;
	
	@ViewInject(R.id.line_fm_user_tohide)
	View line;

	
	@ViewInject(R.id.tv_fm_user_advance)
	private TextView tvAdavance;

	@ViewInject(R.id.rb_fm_userinfo_recieve)
	RadioButton rbReceive;
	@ViewInject(R.id.rb_fm_userinfo_refuse)
	RadioButton rbRefuse;
	@ViewInject(R.id.rg_fm_userinfo_radiogroup)
	RadioGroup rgChangeStatus;
	/**
	 * True when is_authority is anything other than "1", including when it is null. It decides
	 * whether a radio change sends a request.
	 */
	boolean isReceive;
	private final int REFUSE = 1, RECEIVE = 2;
	private String[] feedbacks;
	/**
	 * Kept so that showDialog can dismiss an earlier dialog before it shows a new one.
	 */
	Dialog dialog;

	public UserFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user, container, false);
		ViewUtils.inject(this, view);
		if(!CApplication.instanse.isMechanicCheck()){
			hideTheViews();
		}
		calculateMoney();
		return view;
	}

	private void hideTheViews() {
		llMechanic.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
		authoButtons.setVisibility(View.GONE);
		registNow.setVisibility(View.VISIBLE);
		registedMoney.setVisibility(View.GONE);
		myIncall.setVisibility(View.GONE);
	}

	private void calculateMoney() {
		try {
			all = Integer.parseInt(CApplication.instanse.getMyInfo()
					.getIncome());
		} catch (Exception e) {
		}
		try {
			cashout = Integer.parseInt(CApplication.instanse.getMyInfo()
					.getWithdraw_money());
		} catch (Exception e) {
		}
		// Each parse that fails leaves its value at 0. Income "500" and withdraw "300" give 200;
		// an unparseable income with withdraw "300" gives -300.
		remain = all - cashout;
	}

	@Override
	public void onResume() {
		initValues();
		// Registers on every resume; this pairs with the unregister in onPause, so callbacks
		// arrive only while the fragment is visible.
		CApplication.instanse.registForCallback(UserFragment.this);
		super.onResume();
	}

	@Override
	public void onPause() {
		CApplication.instanse.unregistCallback(UserFragment.this);
		super.onPause();
	}

	private void initValues() {
		UserInfoEntity myInfo = CApplication.instanse.getMyInfo();
		BitmapHelper.setHeadWithDefault(getActivity(), myHeader,
				"https://api.autoservice.example" + myInfo.getAvatar());

		// 设置电话
		String tel = myInfo.getIphone();
		try {
			// Keeps characters 0–2 and 7–10, so in an 11-digit number characters 3–6 become four
			// stars. A null or shorter number throws and shows "******".
			tvMyNumber.setText(tel.substring(0, 3) + "****"
					+ tel.substring(7, 11));
		} catch (Exception e) {
			tvMyNumber.setText("******");
		}

		// 初始化各个TextView显示
		myName.setText(myInfo.getM_name());
		myRate.setText(myInfo.getGrade_name());
		myCertification
				.setVisibility(CApplication.instanse.isMechanicCheck() ? View.VISIBLE
						: View.INVISIBLE);
		tvCashOrRegist.setText(CApplication.instanse.isMechanicCheck() ? "提现"
				: "注册");

		try {
			// Commas in the specialty list become spaces. A null value throws and leaves the old
			// text.
			tvMyGoodat.setText(myInfo.getProfess_name().replace(",", " "));
		} catch (Exception e) {
		}
		// 根据机修工否判定授权状态
		if(CApplication.instanse.isMechanicCheck()){
		isReceive = myInfo.getIs_authority() == null ? false : !myInfo
				.getIs_authority().equals("1");
		// Checking the radio that already matches isReceive sends no request, because the listener
		// returns early in that case.
		if (isReceive)
			rbReceive.setChecked(true);
		else
			rbRefuse.setChecked(true);}
		else{
			// For users who are not mechanics, the toggle is fixed on refuse and neither radio can
			// be clicked.
			rbReceive.setChecked(false);
			rbRefuse.setChecked(true);
			rbReceive.setClickable(false);
			rbRefuse.setClickable(false);
			
		}
		// Each call attaches a new listener, which replaces the one from the previous call.
		rgChangeStatus.setOnCheckedChangeListener(new AuthorityListener());
		tvMoneyAll.setText("￥" + all);
		tvMoneyCashout.setText("￥" + cashout);
		tvMoneyRemain.setText("￥" + remain);
		try {
			setFeedbacks();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// If the incall list cannot be read, the count shows "0".
			incallCount.setText(getIncallCount());
		} catch (Exception e) {
			incallCount.setText("0");
		}
		try {
			outcallCount.setText(""+CApplication.instanse.getMyOutcall().getList().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If the coupon entity or its count is missing, the voucher bubble is hidden.
			setVoucherCount();
		} catch (Exception e) {
			voucherPop.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Counts only the incalls whose consume_money is set; for example, 5 calls with 3 of them set
	 * gives "3". A null incall entity throws, and callers catch it.
	 */
	private String getIncallCount() {
		int result = 0;
		List<MyIncallListEntity.MyIncallDetailEntity> calls = CApplication.instanse.getMyIncall()
				.getList();
		for (MyIncallListEntity.MyIncallDetailEntity call : calls) {
			if (call.getConsume_money() != null)
				result += 1;
		}
		return String.valueOf(result);
	}

	private void setVoucherCount() {
		CouponListEntity voucherList = CApplication.instanse
				.getCouponListEntity();
		String count = voucherList.getCount();
		// The count is compared as a string, so only exactly "0" hides the bubble.
		if (count.equals("0"))
			voucherPop.setVisibility(View.INVISIBLE);
		else {
			voucherPop.setVisibility(View.VISIBLE);
			voucherPop.setText(count);
		}
		voucherCount.setText("￥ " + voucherList.getTotalMoney());
	}

	private void setFeedbacks() {
		feedbacks = CApplication.instanse.getMyFeedbackCounts();
		// Indexes 0, 1 and 2 fill the very good, good and not good counts.
		tvVeryGood.setText(feedbacks[0]);
		tvGood.setText(feedbacks[1]);
		tvNotGood.setText(feedbacks[2]);
	}

	@Override
	public void onAppCall(int tag) {
		// Tag 0 refreshes everything; 6 refreshes feedback, 10 the incall count, 11 the outcall
		// count and 9 the voucher display.
		if (tag == 0) {
			initValues();
		}
		if (tag == 6) {
			setFeedbacks();
		}
		if (tag == 10)
			try {
				incallCount.setText(getIncallCount());
			} catch (Exception e) {
			}
		if (tag == 11)
			try {
				outcallCount.setText("" + CApplication.instanse.getMyOutcall().getList().size());
			} catch (Exception e) {
			}
		if (tag == 9) {
			try {
				setVoucherCount();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onDestroy() {
		CApplication.instanse.unregistCallback(UserFragment.this);
		super.onDestroy();
	}

	@OnClick(R.id.ll_fm_user_chang_info)
	public void editMyInfo(View view) {
		startActivity(new Intent(getActivity(), EditMyinfoActivity.class));
	}

	@OnClick(R.id.ll_fm_registeduser_myincalls)
	public void myIncalls(View view) {
		startActivity(new Intent(getActivity(), MyIncallActivity.class));
	}

	@OnClick(R.id.ll_fm_registeduser_myoutcalls)
	public void myOutcalls(View view) {
		startActivity(new Intent(getActivity(), MyOutcallActivity.class));
	}

	@OnClick(R.id.ll_fm_registeduser_myvoucher)
	public void myVoucher(View view) {
		startActivity(new Intent(getActivity(), MyVoucherActivity.class));
	}

	@OnClick(R.id.ll_fm_registeduser_advice)
	public void advice(View view) {
		startActivity(new Intent(getActivity(), AdviceActivity.class));
	}

	@OnClick(R.id.ll_fm_registeduser_getcashbt)
	public void doCashOut(View view) {
		if(!CApplication.instanse.isMechanicCheck())
			startActivity(new Intent(getActivity(), EditMyinfoActivity.class));
		else{
		// Cash-out needs a remain of at least 100. For example, 100 opens CashOutActivity with
		// "remain" as an extra, while 99 shows the no-cash dialog.
		if (remain >= 100) {
			Intent intent = new Intent(getActivity(), CashOutActivity.class);
			intent.putExtra("remain", remain);
			startActivity(intent);
		} else {
			showDialog();
		}
		}
	}

	private void showDialog() {
		View dialogView = View.inflate(getActivity(), R.layout.activity_nocash,
				null);
		// Dismisses any earlier dialog so only one is ever shown.
		if(dialog!=null)
			dialog.dismiss();
		dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.show();

		// Tapping anywhere on the dialog content closes it.
		dialogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

	}

	@OnClick(R.id.tv_accountset_unregister)
	public void onBackClick(View view) {
		// The back action goes through MainActivity's static instance.
		MainActivity.instance.onBackPressed();
	}

	private class AuthorityListener implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// For users who are not mechanics, the toggle is forced back to refuse and no request
			// is sent.
			if(!CApplication.instanse.isMechanicCheck()){
				rbRefuse.setChecked(true);
				Tools.showShort("请先注册");
				return;}
			String url = null;
			switch (checkedId) {
			case R.id.rb_fm_userinfo_recieve:
				// A request is sent only when the choice differs from isReceive. is_authority=2
				// means receive and 1 means refuse, which matches how isReceive is derived.
				if (!isReceive)
					url = "https://api.autoservice.example/interface/mechanic/user/editAuthority?"
							+ "m_id="
							+ CApplication.instanse.getMyInfo().getM_id()
							+ "&is_authority=2";
				else
					return;
				break;
			case R.id.rb_fm_userinfo_refuse:
				if (isReceive)
					url = "https://api.autoservice.example/interface/mechanic/user/editAuthority?"
							+ "m_id="
							+ CApplication.instanse.getMyInfo().getM_id()
							+ "&is_authority=1";
				else
					return;
				break;
			default:
				break;
			}
			if (url != null)
				HttpClientBiz.jsonSimpleGetter(url, UserFragment.this, 13);
			Tools.showDialog(getActivity(), "正在修改接单状态");
			// Both radios stay locked until one of the JSON callbacks makes them clickable again.
			rbReceive.setClickable(false);
			rbRefuse.setClickable(false);
			Tools.showShort("正在上传接单状态");
		}
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		// The state flips on any success, whatever the tag, and MainActivity is then asked to
		// refresh its mechanic list.
		isReceive = !isReceive;
		Tools.showShort("状态修改成功");
		rbReceive.setClickable(true);
		rbRefuse.setClickable(true);
		((MainActivity) getActivity()).refreshMechanicList();
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		Tools.showShort("修改失败, 请在网络好的地方重试");
		// Sets the radios back to the last confirmed state. The listener this fires returns early
		// because the choice now matches isReceive.
		if (isReceive)
			rbReceive.setChecked(true);
		else
			rbRefuse.setChecked(true);
		rbReceive.setClickable(true);
		rbRefuse.setClickable(true);
	}

	@OnClick(R.id.bt_title_changeaccount)
	public void flushData(View view) {
		// Clears the app's stored data before opening LoginActivity, then finishes the host
		// activity.
		CApplication.instanse.flushData();
		startActivity(new Intent(getActivity(), LoginActivity.class));
		getActivity().finish();
	}

}
