/*
 * Edits a free-text work experience entry capped at 1000 characters. On submit, the text is
 * returned to the caller with result code 104 under the extra "exp".
 */
package com.dravatec.mechanic.view.edituserinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_myexperience)
public class WorkExperienceEditActivity extends Activity {


	@ViewInject(R.id.et_edtimyinfo)
	private EditText etBody;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initListeners();
	}

	private void initListeners() {
		etBody.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = etBody.getText().toString();
				// Cutting to 1000 calls setText, which runs this watcher again, but the text is
				// then exactly 1000 long, so it stops there.
				if (text.length() > 1000) {
					etBody.setText(text.substring(0, 1000));
					Tools.showShort("超过1000字");
				}
			}
		});

		// 返回按钮事件监听
		this.findViewById(R.id.view_act_workexperience_titlebt)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onBackPressed();
					}
				});

	}
	@OnClick(R.id.btn_act_myexperience_submit)
	public void submit(View v){
		String result = etBody.getText().toString();
		// Empty text is refused and the screen stays open.
		if(TextUtils.isEmpty(result)){
			Tools.showShort("请填写工作经验");
		}else{
			Intent intent = new Intent();
			intent.putExtra("exp", result);
			// The caller must check for 104 and read "exp".
			setResult(104, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves without setting a result, so the caller gets no text.
		super.onBackPressed();
	}
}
