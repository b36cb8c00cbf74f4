/*
 * Handles a withdrawal request: it shows the balance passed in the starting intent, checks the
 * amount, account and account-holder fields, then posts them to the withdraw endpoint. doSubmit
 * sends nothing unless doEmptyCheck passes. The server's error code is turned into a user message
 * in onSimpleJsonSuccess.
 */
package com.dravatec.mechanic.view.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.parser.ErrorCodeParser;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

/**
 * 提现
 */
@ContentView(R.layout.activity_cashout)
public class CashOutActivity extends Activity implements HttpClientBiz.JsonListener {

	@ViewInject(R.id.tv_act_cashout_moneyremain)
	TextView tvMoneyRemain;

	@ViewInject(R.id.tv_act_cashout_submit)
	TextView tvButton;

	@ViewInject(R.id.et_act_cashout_count)
	EditText etUsername;

	@ViewInject(R.id.et_act_cashout_name)
	EditText etName;

	@ViewInject(R.id.et_act_cashout_inputbox)
	EditText etMoney;

	/**
	 * Balance in whole yuan, read from the "remain" extra. If the extra is missing it is 0, and
	 * then every amount fails the balance check.
	 */
	private int remain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		this.remain = getIntent().getIntExtra("remain", 0);
		tvMoneyRemain.setText(new StringBuilder(String.valueOf(remain))
				.append("元").toString());
		this.findViewById(R.id.view_act_cashout_titlebt).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	@OnClick(R.id.tv_act_cashout_submit)
	public void doSubmit(View view) {
		try {
			// Validation signals the first failing rule by throwing, and the exception's message
			// becomes the toast.
			doEmptyCheck();
		} catch (EmptyException empty) {
			Tools.showShort(empty.getMessage());
			return;
		}
		Tools.showDialog(this);
		Map<String, String> params = new HashMap<>();
		// The amount is sent as the text typed in, which doEmptyCheck has already parsed as an
		// integer.
		params.put("money", etMoney.getText().toString());
		params.put("m_id", CApplication.instanse.getMyInfo().getM_id());
		params.put("account", etUsername.getText().toString());
		params.put("account_name", etName.getText().toString());
		HttpClientBiz.jsonSimplePoster(
				"https://api.autoservice.example/interface/mechanic/orders/withdraw_add?",
				params, this, -10);
	}

	private void doEmptyCheck() throws EmptyException {
		// Fields are checked in the order amount, account, name, and only the first empty one is
		// reported.
		if (TextUtils.isEmpty(etMoney.getText().toString())) {
			throw new EmptyException("请填写提现金额");
		}
		if (TextUtils.isEmpty(etUsername.getText().toString())) {
			throw new EmptyException("请填写提现账户");
		}
		if (TextUtils.isEmpty(etName.getText().toString())) {
			throw new EmptyException("请填写户主姓名");
		}

		try {
			// parseInt rejects decimals such as "150.5" and values outside the int range, which
			// leads to the "enter a whole number" message.
			int money = Integer.parseInt(etMoney.getText().toString());
			// The balance is checked before the range. With remain 80, an input of 150 gets the
			// balance message. With remain 500, an input of 50 gets the 100~1000 range message.
			if (money > remain) {
				throw new EmptyException("提现金额不能大于余额");
			}
			if (money < 100 || money > 1000) {
				throw new EmptyException("提现金额必须为100~1000的整数");
			}
			return;
		} catch (NumberFormatException e) {
			throw new EmptyException("请输入一个整数金额");
		} catch (EmptyException ee) {
			throw ee;
		} catch (Exception e) {
			e.printStackTrace();
			throw new EmptyException("您的余额似乎有错误,重新打开页面试试?");
		}
	}

	/**
	 * Carries every validation message, including the range and balance ones, not just empty-field
	 * cases.
	 */
	private class EmptyException extends Exception {
		public EmptyException(String string) {
			super(string);
		}
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		// 设置正确/错误的toast内容
		int errorcode = ErrorCodeParser.GetErrorCode(jsonString);
		// Only code 0 changes the button label. Code 3 repeats the local range rule, code 5 means
		// a request is already pending, and any other code gets the generic failure text.
		if (errorcode == 0) {
			tvButton.setText("申请成功");
			Tools.showLong("请耐心等待, 客服会主动与您联系.");
		} else if (errorcode == 3) {
			Tools.showLong("提现金额必须位100~1000的整数");
		} else if (errorcode == 5) {
			Tools.showLong("您已申请过提现, 请耐心等待客服与您联系.");
		} else {
			Tools.showLong("申请失败, 请稍后再试");
		}
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		// Reached when the request itself fails, as opposed to the server rejecting it.
		Tools.showShort("连接服务器失败, 请稍后再试.");
	}
}
