/*
 * Shows the mechanic passed in under "mechanicpay" and lets the user pay by one of two methods. If
 * the voucher box is checked, the mechanic is handed on to ChooseVoucherActivity. Otherwise an
 * order request is posted, and on a valid reply the returned order number is stored in
 * CApplication. A payment request built from WxPayEntity is then sent to WeChat, and this screen
 * closes. PayWayListener keeps the two check boxes mutually exclusive.
 */
package com.dravatec.mechanic.view.mechanicdetailandpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.MechanicDetailEntity;
import com.dravatec.mechanic.model.entity.WxPayEntity;
import com.dravatec.mechanic.model.parser.ErrorCodeParser;
import com.dravatec.mechanic.model.parser.WxEntityParser;
import com.dravatec.mechanic.model.util.BitmapHelper;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付界面: 微信支付或代金券
 */
@ContentView(R.layout.activity_pay)
public class PayActivity extends Activity implements HttpClientBiz.JsonListener {

	@ViewInject(R.id.iv_act_pay_head)
	ImageView ivHead;

	@ViewInject(R.id.tv_act_pay_name)
	TextView tvName;

	@ViewInject(R.id.tv_act_pay_rate)
	TextView tvRate;

	@ViewInject(R.id.tv_act_pay_brand)
	TextView tvBrand;

	@ViewInject(R.id.tv_act_pay_price)
	TextView tvPrice;

	@ViewInject(R.id.cb_act_pay_weichatcb)
	CheckBox cbWeichat;

	@ViewInject(R.id.cb_act_pay_vouchercb)
	CheckBox cbVoucher;

	private MechanicDetailEntity mechanic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// The extra must be present, because every later step reads mechanic without a null check.
		mechanic = (MechanicDetailEntity) getIntent().getSerializableExtra("mechanicpay");
		setValues();
		// 同一时间只选一种支付方式, 默认微信
		cbWeichat.setChecked(true);
		cbVoucher.setChecked(false);
		PayWayListener listener = new PayWayListener();
		// The listeners are attached after the defaults are set, so setting those defaults does
		// not trigger them.
		cbWeichat.setOnCheckedChangeListener(listener);
		cbVoucher.setOnCheckedChangeListener(listener);
	}

	private void setValues() {
		if (!TextUtils.isEmpty(mechanic.getAvatar())) {
			BitmapHelper.setHeadWithDefault(this, ivHead, "https://api.service.example" + mechanic.getAvatar());
		}
		tvName.setText(mechanic.getM_name());
		tvRate.setText(mechanic.getGrade_name());
		// Commas in the brand names become spaces; a null value shows as empty.
		tvBrand.setText(mechanic.getProfess_name() == null ? "" : mechanic.getProfess_name().replace(",", " "));
		tvPrice.setText(mechanic.getM_price());
	}

	@OnClick(R.id.view_act_pay_titlebt)
	public void onBackClicked(View v) {
		onBackPressed();
	}

	@OnClick(R.id.tv_act_pay_dopayment)
	public void doPayment(View v) {
		if (cbVoucher.isChecked()) {
			Intent intent = new Intent(this, ChooseVoucherActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("mechanicpay", mechanic);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			// JsonHandler closes this dialog on success, and onSimpleJsonFailed closes it on
			// failure.
			Tools.showDialog(this, "正在生成订单");
			Map<String, String> params = new HashMap<String, String>();
			params.put("m_id", mechanic.getM_id());
			params.put("from_m_id", CApplication.instanse.getMyInfo().getM_id());
			params.put("money", mechanic.getM_price());
			HttpClientBiz.jsonSimplePoster("https://api.service.example/interface/mechanic/orders/wxpay?", params, this, 14);
		}
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		WxPayEntity wxPay = WxEntityParser.parse(jsonString);
		// A nonzero error code and an empty prepay id both count as failure, so only a usable
		// prepay reaches the SDK.
		if (ErrorCodeParser.GetErrorCode(jsonString) != 0 || TextUtils.isEmpty(wxPay.getPrepayid())) {
			Tools.showShort("获取订单失败, 请稍后再试");
			return;
		}
		// 支付结果返回后技师详情页用它拨打电话
		CApplication.instanse.writeOrdersn(wxPay.getOrdersn());
		PayReq req = new PayReq();
		req.appId = wxPay.getAppid();
		req.partnerId = wxPay.getPartnerid();
		req.prepayId = wxPay.getPrepayid();
		req.nonceStr = wxPay.getNoncestr();
		// The SDK takes the timestamp as text; the long cast drops any fraction and avoids
		// exponent notation.
		req.timeStamp = String.valueOf((long) wxPay.getTimestamp());
		req.packageValue = wxPay.getPackage();
		req.sign = wxPay.getSign();
		IWXAPI api = WXAPIFactory.createWXAPI(this, wxPay.getAppid());
		// The app id comes from the reply, so registration is done here each time, just before
		// sending.
		api.registerApp(wxPay.getAppid());
		api.sendReq(req);
		// The screen closes right after the handoff, so the payment result is not handled here.
		finish();
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		Tools.dismissDialog();
		Tools.showShort("网络异常, 请稍后再试");
	}

	/** 选中一种支付方式时取消另一种, 两种都不选时选回另一种 */
	private class PayWayListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Trace: checking voucher fires with isChecked true. Weichat is also true, so it is
			// unchecked, which fires again with false. Voucher is then true, which differs, so
			// nothing more happens.
			CheckBox other = buttonView == cbWeichat ? cbVoucher : cbWeichat;
			if (other.isChecked() == isChecked) {
				other.setChecked(!isChecked);
			}
		}
	}
}
