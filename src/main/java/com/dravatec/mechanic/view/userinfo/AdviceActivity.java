/*
 * Lets the signed-in mechanic send a free-text suggestion to the feedback endpoint and call the
 * support line. The submit result arrives through the two JsonListener callbacks. Success closes
 * the screen; failure keeps it open so the text can be sent again.
 */
package com.dravatec.mechanic.view.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Collections;

@ContentView(R.layout.activity_advice)
public class AdviceActivity extends Activity implements HttpClientBiz.JsonListener {

	@ViewInject(R.id.et_act_advice_editbody)
	EditText etBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The xUtils injection runs before super.onCreate here. It sets the layout named in
		// @ContentView and fills etBody, so the field is usable from the first click.
		ViewUtils.inject(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 提交建议
	 */
	@OnClick(R.id.tv_act_advice_submit)
	public void submit(View view) {
		String advice = this.etBody.getText().toString();
		// TextUtils.isEmpty already treats null and "" as empty. Text made only of spaces is not
		// empty and is sent as it is.
		if (advice == null || TextUtils.isEmpty(advice)) {
			Tools.showShort("请填写建议后再提交");
		} else {
			Tools.showDialog(this);
			// The mechanic id goes in the query string and the advice goes in the parameter map
			// under "content". Tag -10 is handed back to both callbacks, and neither of them reads
			// it.
			HttpClientBiz
					.jsonSimpleGetter(
							"https://api.autoservice.example/interface/mechanic/feedback/feedback_add?"
									+ "m_id="
									+ CApplication.instanse.getMyInfo()
											.getM_id(), Collections.singletonMap("content", advice),
							this, -10);
		}
	}

	@OnClick(R.id.bt_act_advice_phonebox)
	public void makePhoneCall(View view) {
		new AlertDialog.Builder(this).setTitle("温馨提示")
				.setMessage("客服电话:4000-000-000")
				.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL places the call directly instead of opening the dialer, so
						// the app needs the CALL_PHONE permission.
						Intent intent = new Intent("android.intent.action.CALL",
								Uri.parse("tel:4000000000"));
						startActivity(intent);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes itself when any of its buttons is pressed, so cancel
						// needs no work of its own.
						return;
					}
				}).show();
	}

	@OnClick(R.id.bt_act_advice_back)
	public void back(View view) {
		this.onBackPressed();
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		// Any reply the request layer reports as success counts as accepted; jsonString is never
		// examined.
		Toast.makeText(this, "提交成功, 感谢您的建议.", Toast.LENGTH_LONG).show();
		this.onBackPressed();
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		Toast.makeText(this, "提交失败, 过会再试试?", Toast.LENGTH_SHORT).show();
	}
}
