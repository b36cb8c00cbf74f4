/*
 * Drives sign-in by phone number and SMS code. requestCode stores the typed number in phoneNum,
 * starts a 60-second Mycount that locks the get-code button, and posts the number with tag 3.
 * doLogin checks the number and a six-character code and posts both with tag 4. Both replies
 * arrive in onSimpleJsonSuccess, which branches on the tag; a tag-4 reply with errcode "0" and a
 * non-null m_id is stored in CApplication and opens MainActivity. Between onStart and onStop,
 * SmsReciver writes a six-digit code from a matching SMS into verCode and the code field.
 */
package com.dravatec.mechanic.view.singleactivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.UserInfoEntity;
import com.dravatec.mechanic.model.parser.ErrorCodeParser;
import com.dravatec.mechanic.model.util.NetUtils;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 登录的Activity
 *
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends Activity implements HttpClientBiz.JsonListener {
	/** 电话号码编辑框 */
	@ViewInject(R.id.et_act_login_phonenum)
	private EditText etPhone;
	/** 验证码编辑框 */
	@ViewInject(R.id.et_act_login_verifycode)
	private EditText etVerCode;
	/** 获取验证码按钮 */
	@ViewInject(R.id.tv_act_login_getcode)
	private TextView btgetCode;
	/** 登录按钮 */
	@ViewInject(R.id.tv_act_login_dologin)
	private TextView btLogin;
	/** 用户电话号码 */
	private String phoneNum;
	/** 验证码 */
	private String verCode;
	/** 输入法管理器 */
	private InputMethodManager imm;
	/** 网络状态标识 */
	boolean netFlag;
	/**
	 * Created in onStart and unregistered in onStop, so every start/stop pair uses a fresh
	 * receiver instance.
	 */
	private SmsReciver smsReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setListeners, because etPhone and etVerCode are only filled in by
		// injection from the @ViewInject annotations.
		ViewUtils.inject(this);
		setListeners();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Assigned after setListeners, which is enough because the watchers only read imm later,
		// when text changes.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * phoneNum holds the number from the last code request; a different input only shows a toast
	 * and does not stop the login. Example: code requested for number A, then an 11-character B
	 * typed: the toast appears, phoneNum becomes B, and B is posted.
	 */
	@OnClick(R.id.tv_act_login_dologin)
	public void doLogin(View v) {
		String currentInputPhone = etPhone.getText().toString();
		if (!currentInputPhone.equals(phoneNum)) {
			// 将用户输入的手机号码和获取验证码时的手机号码进行对比，确保输入的是和获取验证码手机号匹配
			Tools.showShort(getResources().getString(R.string.act_login_vercodenotmatchphone));
		}
		if (currentInputPhone != null && currentInputPhone.length() == 11) {
			phoneNum = currentInputPhone;
		}
		// If the current input is not 11 characters, the number from requestCode is used instead;
		// with no earlier request phoneNum is null and the error toast is shown.
		if (phoneNum != null && phoneNum.length() >= 11) {
			verCode = etVerCode.getText().toString();
			// Counts characters, not digits; any six characters pass this check.
			if (etVerCode.getText().length() != 6) {
				Tools.showShort(getResources().getString(R.string.act_login_inputcorrect6vercode));
			} else {
				if (!NetUtils.isConnected(this)) {
					Tools.showShort(getResources().getString(R.string.universal_checkthenet));
				} else {
					// The progress dialog is closed in onSimpleJsonFailed.
					Tools.showDialog(this);

					Map<String, String> map = new HashMap<String, String>();
					map.put("iphone", phoneNum);
					map.put("auth", verCode);

					// Tag 4 routes the reply to the login branch of onSimpleJsonSuccess.
					HttpClientBiz.jsonSimplePoster("https://api.carmechanic.example/interface/mechanic/login/login?", map, this, 4);
				}
			}
		} else {
			Tools.showShort(getResources().getString(R.string.act_login_inputcorrectphonenumber));
		}
	}

	@OnClick(R.id.tv_act_login_getcode)
	public void requestCode(View v) {
		// 获取验证码
		phoneNum = etPhone.getText().toString();
		// phoneNum has already been overwritten with the raw input, even when this length check
		// fails.
		if (phoneNum.length() != 11) {
			Tools.showShort(getResources().getString(R.string.act_login_inputcorrect11phonenumber));
			etPhone.requestFocus();
		} else {
			if (!NetUtils.isConnected(this)) {
				Tools.showShort(getResources().getString(R.string.universal_checkthenet));
			} else {
				// 首先开启定时器，过了60秒就会自动返回可点击的状态
				Mycount mc = new Mycount(60000, 1000);
				// The timer starts before the request is sent, and only its onFinish makes the
				// button clickable again, whatever the server answers.
				mc.start();

				// 向服务器请求验证码
				Map<String, String> map = new HashMap<String, String>();
				map.put("iphone", phoneNum);
				// Tag 3 routes the reply to the code branch of onSimpleJsonSuccess.
				HttpClientBiz.jsonSimplePoster("https://api.carmechanic.example/interface/mechanic/login/getauth?", map, this, 3);

				btgetCode.setClickable(false);
			}
		}
	}

	/**
	 * Each watcher toggles the soft keyboard with HIDE_NOT_ALWAYS whenever an edit leaves its
	 * field at exactly full length: 6 for the code, 11 for the phone.
	 */
	private void setListeners() {
		etVerCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 6) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		etPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 11) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		smsReceiver = new SmsReciver();
		IntentFilter filter = new IntentFilter();
		// Registered at runtime with the highest priority, so delivery only happens while the
		// activity is between onStart and onStop.
		filter.setPriority(Integer.MAX_VALUE);
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(smsReceiver);
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		switch (tag) {
		// Only the over-limit error code gives feedback; any other reply is silent and the
		// countdown keeps running.
		case 3:
			// 获取验证码
			int errorCode = ErrorCodeParser.GetErrorCode(jsonString);
			if (errorCode == 112314) {
				// 当天获取验证码的次数超过限制
				Toast.makeText(this, getResources().getString(R.string.act_login_loginfail_overlimit), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case 4:
			// 登录服务器,获取登录状态
			JSONObject jObj = null;
			try {
				jObj = new JSONObject(jsonString);
			} catch (Exception e) {
				// 返回的不是JSON(如服务器的错误页), 不能再当作用户信息解析
				Tools.showShort(getResources().getString(R.string.act_login_loginfail_fail));
				// Leaves the switch without reading errcode or building a user entity.
				break;
			}

			// Defaults: a reply without errcode counts as "0" and goes on to the entity check; one
			// without errorInfo shows the generic failure text.
			String errorCode2 = "0";
			String errorInfo = getResources().getString(R.string.act_login_loginfail_fail);

			try {
				errorCode2 = jObj.getString("errcode");
			} catch (Exception e) {
			}
			try {
				errorInfo = jObj.getString("errorInfo");
			} catch (Exception e) {
			}

			// 判断是否出现异常，如果errcode不为0就说明出现异常
			if (errorCode2.equals("4")) {
				// 用户被禁用
				Tools.showLong(getResources().getString(R.string.act_login_loginfail_userban));
				break;
			} else if ("2".equals(errorCode2)) {
				// 验证码错误
				Tools.showLong(getResources().getString(R.string.act_login_loginfail_vercodeincorrect));
				break;
			} else if (errorCode2.equals("0")) {
			} else {
				// 出现了异常
				Tools.showShort(errorInfo);
				break;
			}
			// Only errcode "0" reaches this point. The same JSON is mapped by fastjson, and the
			// presence of m_id decides success; for example {"errcode":"0"} with no m_id shows the
			// failure toast.
			UserInfoEntity me = JSON.parseObject(jsonString, UserInfoEntity.class);
			if (me == null || me.getM_id() == null) {
				// 不成功，给出登录不成功的提示
				Tools.showShort(getResources().getString(R.string.act_login_loginfail_fail));
			} else {
				// 成功，保存数据，跳转
				CApplication.instanse.setValuse(me, jsonString);
				jumpToMain();
			}
			break;
		default:
			break;
		}
	}

	private void jumpToMain() {
		// finish() after startActivity keeps the login page out of the back stack.
		CApplication.instanse.writeFirstTimeCheckState();
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		// Used for both tags, so a failed code request also shows the login-failure text while the
		// countdown continues.
		Tools.dismissDialog();
		Tools.showShort(getResources().getString(R.string.act_login_loginfail_fail));
	}

	/**
	 * 定义一个CountDownTimer，实现了60s的倒计时
	 */
	private class Mycount extends CountDownTimer {
		public Mycount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btgetCode.setClickable(true);
			btgetCode.setText(getResources().getString(R.string.act_login_getvercode_clicktoget));
			etVerCode.setText("");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division of the remaining time; for example 59999 ms shows 59 before the
			// suffix text.
			btgetCode.setText(millisUntilFinished / 1000 + getResources().getString(R.string.act_login_getvercode_timeticker));
		}
	}

	/**
	 * 监听短信，自动填入短信中的6位验证码
	 */
	public class SmsReciver extends BroadcastReceiver {
		/**
		 * Each PDU in "pdus" is decoded and tested separately. Its body is scanned only if it
		 * contains the first keyword, or both the second and third. The first run of six digits is
		 * taken, so "...code 123456..." gives "123456", and a later match overwrites an earlier
		 * one. setText also triggers the code-field watcher, which toggles the keyboard at length
		 * 6.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object[] smsObj = (Object[]) bundle.get("pdus");
				for (int i = 0; i < smsObj.length; i++) {
					SmsMessage msg = SmsMessage.createFromPdu((byte[]) smsObj[i]);
					String codeMsg = msg.getDisplayMessageBody();
					if (codeMsg.contains(getResources().getString(R.string.act_login_msmmatch_icarmanger))
							|| (codeMsg.contains(getResources().getString(R.string.act_login_msmmatch_helpmaintaincar)) && (codeMsg
									.contains(getResources().getString(R.string.act_login_msmmatch_vercode))))) {
						Matcher ma = Pattern.compile("\\d{6}").matcher(msg.getDisplayMessageBody());
						if (ma.find()) {
							verCode = ma.group(0);
							etVerCode.setText(verCode);
						}
					}
				}
			}

		}

	}

}
