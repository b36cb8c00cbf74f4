/*
 * Lets the user rate a mechanic after a call. It shows the mechanic taken from the
 * MyOutcallDetailEntity in the "evaluate" extra. Three radio buttons pick a satisfaction level,
 * codes "10", "11" and "12", and each level's label choices come from the EvaluateMechanicEntity
 * the application already holds. Each radio change recolours the buttons, rebuilds the tabs and
 * records the level code. Submit sends the order id, the selected labels and that code as a GET.
 */
package com.dravatec.mechanic.view.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dd544.bu.MultipleTextView;
import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.EvaluateMechanicEntity;
import com.dravatec.mechanic.model.entity.MechanicDetailEntity;
import com.dravatec.mechanic.model.entity.MyOutcallEntity;
import com.dravatec.mechanic.model.util.BitmapHelper;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.util.ArrayList;
import java.util.List;

/**
 * 本次电话精度评价Acivity
 * 
 */
@ContentView(R.layout.activity_evaluatemechanic)
public class EvaluateMechanicActivity extends Activity implements HttpClientBiz.JsonListener {

	@ViewInject(R.id.iv_act_evaluate_headiv)
	ImageView ivHead;

	@ViewInject(R.id.tv_act_evaluate_name)
	TextView tvName;

	@ViewInject(R.id.tv_act_evaluate_rate)
	TextView tvRate;

	@ViewInject(R.id.tv_act_evaluate_brand)
	TextView tvBrand;

	@ViewInject(R.id.tv_item_act_evaluate_price)
	TextView tvPrice;

	@ViewInject(R.id.rb_act_evaluate_radio1)
	RadioButton rb1;
	@ViewInject(R.id.rb_act_evaluate_radio2)
	RadioButton rb2;
	@ViewInject(R.id.rb_act_evaluate_radio3)
	RadioButton rb3;
	/**
	 * Found by hand in onCreate rather than injected. refreshTabs and doSubmit both use it.
	 */
	MultipleTextView mtvEvaluateTab;
	EvaluateMechanicEntity.EvaluateContentListEntity label_10;
	EvaluateMechanicEntity.EvaluateContentListEntity label_11;
	EvaluateMechanicEntity.EvaluateContentListEntity label_12;
	EvaluateMechanicEntity evaluateEntity;
	/**
	 * The call being rated. Its consume id is sent as orders_id.
	 */
	private MyOutcallEntity.MyOutcallDetailEntity call;
	/**
	 * Null until a radio button is checked, because only refreshTabs assigns it.
	 */
	private String currentLabel;
	/** 满意 */
	private final String LABEL_TYPE_VERYGOOD = "10";
	/** 一般 */
	private final String LABEL_TYPE_GOOD = "11";
	/** 不满意 */
	private final String LABEL_TYPE_NOTGOOD = "12";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// The extra must hold a MyOutcallDetailEntity, because initValus reads its person straight
		// away.
		this.call = (MyOutcallEntity.MyOutcallDetailEntity) getIntent().getSerializableExtra(
				"evaluate");
		initValus();
		initEvaluateContent();
		mtvEvaluateTab = (MultipleTextView) findViewById(R.id.mtv_act_evaluate_tab);
		View view = findViewById(R.id.view_act_evaluate_titlebt);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * 设置界面头像,姓名等具体信息
	 */
	private void initValus() {
		MechanicDetailEntity person = call.getPerson();
		if (!TextUtils.isEmpty(person.getAvatar()))
			BitmapHelper.setHeadWithDefault(this, ivHead, "https://api.autoservice.example" + person.getAvatar());
		tvName.setText(person.getM_name());
		tvRate.setText(person.getGrade_name());
		// Comma-separated profession names are shown separated by spaces, so "A,B" becomes "A B".
		tvBrand.setText(person.getProfess_name().replace(",", " "));
		tvPrice.setText(person.getM_price());
	}

	/**
	 * 初始化评价标签内容
	 */
	private void initEvaluateContent() {
		// The label groups are read from the application object, not fetched here. label_10,
		// label_11 and label_12 match radio1, radio2 and radio3.
		evaluateEntity = CApplication.instanse.getEvaluteContent();
		label_10 = evaluateEntity.getLabel_10();
		label_11 = evaluateEntity.getLabel_11();
		label_12 = evaluateEntity.getLabel_12();
	}

	/**
	 * radioButton点击改变颜色
	 * 
	 * @param checkedId
	 */
	private void setButtonsColor(int checkedId) {
		// The checked button gets the highlight colour and the other two get the grey one.
		rb1.setTextColor(checkedId == R.id.rb_act_evaluate_radio1 ? 0xffea5404
				: 0xff999999);
		rb2.setTextColor(checkedId == R.id.rb_act_evaluate_radio2 ? 0xffea5404
				: 0xff999999);
		rb3.setTextColor(checkedId == R.id.rb_act_evaluate_radio3 ? 0xffea5404
				: 0xff999999);
	}

	/**
	 * 刷新评价Tabs
	 * 
	 * @param checkedId
	 */
	private void refreshTabs(int checkedId) {
		// Clearing first keeps a change of level from adding to the previous level's tabs.
		mtvEvaluateTab.removeAllViews();
		List<String> tabs = new ArrayList<String>();
		List<EvaluateMechanicEntity.EvaluateContentEntity> servertabs = null;
		// Each radio id chooses its label group and stores the matching level code that doSubmit
		// sends.
		switch (checkedId) {
		case R.id.rb_act_evaluate_radio1:
			servertabs = label_10.getSon();
			currentLabel = LABEL_TYPE_VERYGOOD;
			break;
		case R.id.rb_act_evaluate_radio2:
			servertabs = label_11.getSon();
			currentLabel = LABEL_TYPE_GOOD;
			break;
		case R.id.rb_act_evaluate_radio3:
			servertabs = label_12.getSon();
			currentLabel = LABEL_TYPE_NOTGOOD;
			break;
		}
		// Each label's display name becomes one tab, in the order the server listed them.
		for (EvaluateMechanicEntity.EvaluateContentEntity e : servertabs)
			tabs.add(e.getLabel_name());
		mtvEvaluateTab.setTextViews(tabs);
	}

	/**
	 * Radio状态改变,刷新本页面
	 * 
	 * @param group
	 * @param checkedId
	 */
	@OnRadioGroupCheckedChange(R.id.rg_act_evaluate_holder)
	public void onEvaluateChecked(RadioGroup group, int checkedId) {
		setButtonsColor(checkedId);
		refreshTabs(checkedId);
	}

	/**
	 * 提交本次评价
	 */
	@OnClick(R.id.tv_act_evaluate_submit)
	public void doSubmit(View view) {
		// An empty result means no tab is selected, so nothing is sent.
		String evaluateContent = mtvEvaluateTab.getSelectedTabs();
		if (TextUtils.isEmpty(evaluateContent)) {
			Tools.showShort("请选择评价内容");
		} else {
			Tools.showDialog(this);
			// The order id, the chosen label text and the level code are all placed in the query
			// string.
			HttpClientBiz.jsonSimpleGetter(
					"https://api.autoservice.example/interface/mechanic/comment/comment_add?"
					+ "orders_id="
					+ call.getConsume_id()
					+ "&content="
					+ evaluateContent + "&label_type=" + currentLabel, this, -10);
		}
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		// Success closes the screen; the response body is not checked.
		Tools.showShort("评价成功");
		this.onBackPressed();
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		Tools.showShort("评价失败, 过会再试试?");
	}
}
