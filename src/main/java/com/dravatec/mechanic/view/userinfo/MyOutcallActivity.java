/*
 * Shows the signed-in user's paid call orders with technicians and lets them filter the orders,
 * call a technician again, rate one or buy again. onCreate requests the order list with request
 * code 11, and onSimpleJsonSuccess stores it in calls. getCalls then sorts each order into one of
 * four bucket lists, using the server time from the same response. setValue and the filter
 * handlers give one list to MyAdapter, which picks each row's layout and buttons by checking which
 * bucket the order is in, so getCalls must run before any list is shown. A call request through
 * phoneNow comes back with code 17 and opens a success or failure dialog.
 */
package com.dravatec.mechanic.view.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.parser.PhoneParser;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.MechanicDetailEntity;
import com.dravatec.mechanic.model.entity.MyOutcallEntity;
import com.dravatec.mechanic.model.entity.MyOutcallEntity.MyOutcallDetailEntity;
import com.dravatec.mechanic.model.parser.ErrorCodeParser;
import com.dravatec.mechanic.model.util.BitmapHelper;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.mechanicdetailandpay.PayActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@ContentView(R.layout.activity_outcall)
public class MyOutcallActivity extends Activity implements HttpClientBiz.JsonListener{
	
	/**
	 * Parsed response; getCalls reads the server time from it, and onSimpleJsonSuccess takes the
	 * order list from it.
	 */
	private MyOutcallEntity myOutcalls;
	/**
	 * Server time string saved by getCalls, so each row's remaining hours use the server clock
	 * rather than the device clock.
	 */
	private String currentTime;
	
	/**
	 * All orders from the response; the four lists below split it, and each order lands in exactly
	 * one of them.
	 */
	List<MyOutcallEntity.MyOutcallDetailEntity> calls;
	List<MyOutcallEntity.MyOutcallDetailEntity> penddingCalls;
	List<MyOutcallEntity.MyOutcallDetailEntity> unbeginedCalls;
	List<MyOutcallEntity.MyOutcallDetailEntity> finishedCalls;
	List<MyOutcallEntity.MyOutcallDetailEntity> overtimeCalls;
	
	@ViewInject(R.id.lv_act_outcall_mainlist) ListView lvCalls;
	@ViewInject(R.id.fl_act_outcall_filterparent) FrameLayout filterParent;
	@ViewInject(R.id.cb_activity_outcall) CheckBox cbFilter;
	/**
	 * Tracks whether the filter panel is open, so slideTheFilter knows which way to animate it and
	 * keeps the checkbox in step.
	 */
	boolean filterIsShowing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this); // 注入view和事件  

		Tools.showDialog(this, "正在获取订单列表");
		// Request code 11 sends the response to the order-list branch of onSimpleJsonSuccess.
		HttpClientBiz.jsonSimpleGetter("https://api.carapp.example/interface/mechanic/user/call_up?m_id="
				+ CApplication.instanse.getMyInfo().getM_id(), this, 11);
		View view = (View)findViewById(R.id.view_act_outcall_titlebt);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyOutcallActivity.this, MainActivity.class));
			}
		});
	}
	
	/**
	 * 技师状态的筛选
	 */
	private void getCalls(){
		// Expects yyyy-MM-dd HH:mm:ss, the pattern both the cutoff and the per-row countdown
		// parse.
		currentTime = myOutcalls.getCurr_time();
		
		unbeginedCalls = new ArrayList<MyOutcallDetailEntity>();
		penddingCalls = new ArrayList<MyOutcallDetailEntity>();
		finishedCalls = new ArrayList<MyOutcallDetailEntity>();
		overtimeCalls = new ArrayList<MyOutcallDetailEntity>();
		
		Iterator<MyOutcallDetailEntity> it = calls.iterator();
		
		SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		//服务器当前时间往前退2天，作为过期时间
		long lastestPaytime = 0;
		try{
			// The cutoff is 48 hours before server time. If currentTime can't be parsed the cutoff
			// stays 0, and no order counts as expired.
			lastestPaytime = dateformat.parse(currentTime).getTime() - 2 * 24 * 60 * 60 * 1000;
		} catch (Exception e){e.printStackTrace();}
		while (it.hasNext()) {
			MyOutcallDetailEntity call = it.next();
			boolean isOvertime = false;
			//用于判定订单是否过期
			String payTime = call.getC_date();
			try {
				long time = dateformat.parse(payTime).getTime();
				// An order placed exactly 48 hours before server time, or earlier, is expired: one
				// placed 49 hours before is, one placed 47 hours before is not. If its date can't
				// be parsed, isOvertime stays false.
				if((time - lastestPaytime) <= 0){
					isOvertime = true;
				} else {
					isOvertime = false;
				}
			} catch (Exception e){}
			
			// Buckets are checked in order: status "3" means finished whatever the age; otherwise
			// expired comes before a recorded call duration (pending), and everything left is
			// unbegun.
			if("3".equals(call.getCall_status())){
				finishedCalls.add(call);
			} else {
				if(isOvertime){
					overtimeCalls.add(call);
				} else if(!TextUtils.isEmpty(call.getCallDuration())){
					penddingCalls.add(call);
				} else {
					unbeginedCalls.add(call);
				}
			}
		}
	}
	
	private void setValue(){
		// When calls is null or empty, the adapter currently set stays in place.
		if(calls==null||calls.size()<1)
			return;
		MyAdapter adapter = new MyAdapter(calls);
		lvCalls.setDivider(null);
		lvCalls.setAdapter(adapter);
		lvCalls.setClickable(false);
	}
	
	@OnClick(R.id.iv_act_outcall_filter)
	public void filterOut(View v){
		slideTheFilter();
	}
	
	@OnClick(R.id.tv_act_outcall_all)
	public void filteAllCalls(View v){
		slideTheFilter();
		setValue();
	}
	
	@OnClick(R.id.tv_act_outcall_success)
	public void filteSuccessCalls(View v){
		slideTheFilter();
		// The filters call slideTheFilter first, so picking one also closes the panel; the buckets
		// are the lists filled by getCalls.
		lvCalls.setAdapter(null); // 没有符合的订单时不再显示上一次的列表
		if(finishedCalls==null || finishedCalls.size()<1)
			return;
		MyAdapter adapter = new MyAdapter(finishedCalls);
		lvCalls.setDivider(null);
		lvCalls.setAdapter(adapter);
		lvCalls.setClickable(false);
	}
	
	@OnClick(R.id.tv_act_outcall_failure)
	public void filteFailedCalls(View v){
		// Before the first response the bucket lists are null, so addAll throws. The exception is
		// caught and printed, leaving the list as it was after the panel toggles.
		try{
		slideTheFilter();
		// The unfinished view joins unbegun, pending and expired orders, in that order.
		List<MyOutcallDetailEntity> unfinishedCalls = new ArrayList<MyOutcallDetailEntity>();
		unfinishedCalls.addAll(unbeginedCalls);
		unfinishedCalls.addAll(penddingCalls);
		unfinishedCalls.addAll(overtimeCalls);
		lvCalls.setAdapter(null); // 没有符合的订单时不再显示上一次的列表
		if(unfinishedCalls == null || unfinishedCalls.size()<1)
			return;
		MyAdapter adapter = new MyAdapter(unfinishedCalls);
		lvCalls.setDivider(null);
		lvCalls.setAdapter(adapter);
		lvCalls.setClickable(false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void slideTheFilter(){
		if(filterIsShowing){
			cbFilter.setChecked(false);
			filterParent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.to_right_trans_anim));
			filterParent.setVisibility(View.GONE);
			filterIsShowing = false;
		} else {
			cbFilter.setChecked(true);
			filterParent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.from_right_trans_anim));
			filterParent.setVisibility(View.VISIBLE);
			filterIsShowing = true;
		}
	}
	
	@OnClick(R.id.iv_item_activity_title_home)
	public void onBackClicked(){
		finish();
	}
	
	/**
	 * Sends the technician's details to the payment screen as a Serializable extra under
	 * "mechanicpay".
	 */
	public void jumpToPay(MechanicDetailEntity mechanic){
		Intent intent = new Intent(this, PayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("mechanicpay", mechanic);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private class MyAdapter extends BaseAdapter {

		/**
		 * Holds the list it is given without copying it, so a row's position maps straight into
		 * that bucket or combined list.
		 */
		List<MyOutcallDetailEntity> adapterCalls;

		public MyAdapter(List<MyOutcallDetailEntity> calls) {
			adapterCalls = calls;
		}

		@Override
		public int getCount() {
			return adapterCalls.size();
		}

		@Override
		public Object getItem(int position) {
			return adapterCalls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; its child views are
			// looked up once and kept in the ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(MyOutcallActivity.this,
						R.layout.item_act_myoutcall, null);

				holder.tvOrderNum = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_ordernum);
				holder.tvOrderStatus = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_status);
				holder.tvPrice = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_price);
				holder.ivHead = (ImageView) convertView
						.findViewById(R.id.iv_item_act_myoutcall_head);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_name);
				holder.tvRate = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_rate);
				holder.tvBrand = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_brandleft);
				holder.tvGrey1 = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_greytv1);
				holder.tvOrange1 = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_orangetv1);
				holder.tvGrey2 = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_greytv2);
				holder.tvOrange2 = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_orangetv2);
				holder.ivGreenAlert = (ImageView) convertView
						.findViewById(R.id.iv_item_act_myoutcall_greenalerticon);
				holder.tv3Minute = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_3minute);
				holder.tvFeedback = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_saysomething);
				holder.tvButton = (TextView) convertView
						.findViewById(R.id.tv_item_act_myoutcall_dial);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final MyOutcallEntity.MyOutcallDetailEntity call = adapterCalls.get(position);
			// Recycled rows keep the visibility left by their last order, so every optional view
			// is hidden here and only the branch below turns on what it needs.
			holder.tvOrange1.setVisibility(View.GONE);
			holder.tvGrey2.setVisibility(View.GONE);
			holder.tvOrange2.setVisibility(View.GONE);
			holder.ivGreenAlert.setVisibility(View.GONE);
			holder.tv3Minute.setVisibility(View.GONE);
			holder.tvFeedback.setVisibility(View.GONE);
			
			holder.tvOrderNum.setText("订单号: " + call.getOrdersn());
			if(!TextUtils.isEmpty(call.getPerson().getAvatar())){
				BitmapHelper.setHeadWithDefault(MyOutcallActivity.this, holder.ivHead, "https://api.carapp.example"
						+ call.getPerson().getAvatar());
			}
			holder.tvName.setText(call.getPerson().getM_name());
			holder.tvRate.setText(call.getPerson().getGrade_name());
			holder.tvBrand.setText(call.getPerson().getProfess_name().replace(",", " "));
			holder.tvPrice.setText(call.getPerson().getM_price());
			// Resets the orange background, because a recycled button may still be grey from a
			// dial tap or the offline state.
			holder.tvButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_orange));
			
			// The row state comes from which bucket list holds this order, so all four lists must
			// already be filled by getCalls.
			if(unbeginedCalls.contains(call)){
				holder.tvOrderStatus.setText("已付款 未使用");
				holder.tvGrey1.setText("付款后有效周期48小时，还剩");
				try{
					SimpleDateFormat dateformat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					long now = dateformat.parse(currentTime).getTime();
					long payTime = dateformat.parse(call.getC_date()).getTime();
					// Remaining hours are 48 minus the hours since payment, cut down to a whole
					// number. With 10.5 hours gone, the 37.5 hours left show as 37. If either date
					// fails to parse, the row shows 0.
					int remain = (int)((2 * 24 * 60 * 60 * 1000 - (now - payTime))/1000/60/60);
					holder.tvOrange1.setText("" + remain);
				} catch(Exception e){
					holder.tvOrange1.setText("0");
				}
				holder.tvOrange1.setVisibility(View.VISIBLE);
				holder.tvGrey2.setText("小时");
				holder.tvGrey2.setVisibility(View.VISIBLE);
				holder.tvButton.setText("联系技师");
				holder.tvButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Greying the button and making it not clickable right away stops a second
						// request while phoneNow waits for the response.
						holder.tvButton.setText("正在连接");
						holder.tvButton.setClickable(false);
						holder.tvButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_grey));
						phoneNow(call.getPerson().getIphone(),call.getOrdersn());
					}
				});
			} else if (penddingCalls.contains(call)){
				holder.tvOrderStatus.setText("已付款 未使用");
				holder.tvGrey1.setText(call.getCall_begins() + "     本次通话:" + call.getCallDuration());
				holder.tv3Minute.setVisibility(View.VISIBLE);
				holder.tvButton.setText("联系技师");
				holder.tvButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						holder.tvButton.setText("正在连接");
						holder.tvButton.setClickable(false);
						holder.tvButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_grey));
						phoneNow(call.getPerson().getIphone(),call.getOrdersn());
					}
				});
			} else if (finishedCalls.contains(call)){
				holder.tvOrderStatus.setText("已完成");
				holder.tvGrey1.setText(call.getCall_begins() + "     本次通话:" + call.getCallDuration());
				holder.tvFeedback.setVisibility(View.VISIBLE);
				holder.tvFeedback.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Passes the whole order to the rating screen under "evaluate".
						Intent intent = new Intent(MyOutcallActivity.this, EvaluateMechanicActivity.class);
						intent.putExtra("evaluate", call);
						startActivity(intent);
					}
				});
				holder.tvButton.setText("再次购买");
				holder.tvButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Unlike the expired branch, buying again from a finished order also
						// stores the technician's m_id on the application before opening payment.
						CApplication.instanse.setM_id(call.getPerson().getM_id());
						jumpToPay(call.getPerson());
					}
				});
			} else {
				holder.tvOrderStatus.setText("已付款 未使用");
				holder.tvGrey1.setText("付款后有效期周期48小时，");
				holder.tvOrange2.setVisibility(View.VISIBLE);
				holder.ivGreenAlert.setVisibility(View.VISIBLE);
				holder.tvButton.setText("再次购买");
				holder.tvButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						jumpToPay(call.getPerson());
					}
				});
			}
			// Runs after every branch so it overrides the button text. setOnClickListener makes a
			// view clickable again, so setClickable(false) must come after the listener set above.
			// For the same reason, a recycled row becomes clickable again through its branch's
			// listener.
			if("1".equals(call.getPerson().getIs_authority())){
				holder.tvButton.setText("技师离线");
				holder.tvButton.setClickable(false);
				holder.tvButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_grey));
			}
			return convertView;
		}

		private class ViewHolder {
			TextView tvOrderNum, tvOrderStatus, tvPrice, tvName, tvRate, tvBrand, tvGrey1, tvOrange1, tvGrey2, tvOrange2, tvFeedback, tvButton;
			TextView tv3Minute;
			ImageView ivHead, ivGreenAlert;
		}
	}
	
	/**
	 * Sends the user's own phone number, the technician's number and the order number, using
	 * request code 17 so the reply reaches the call-result branch.
	 */
	private void phoneNow(String mechanicPhone, String ordersn){
		Tools.showDialog(this, "正在联系技师");
		HttpClientBiz.jsonSimpleGetter("https://api.carapp.example/interface/mechanic/orders/userDialPhone?customerNumber="
				+ CApplication.instanse.getMyInfo().getIphone() + "&cphone=" + mechanicPhone
				+ "&ordersn=" + ordersn, this, 17);
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		switch (tag) {
		case 11:
			// Only an error code of 0 is handled; any other code leaves the screen as it is.
			if (ErrorCodeParser.GetErrorCode(jsonString) == 0) {
				myOutcalls = JSON.parseObject(jsonString, MyOutcallEntity.class);
				if (myOutcalls != null) {
					calls = myOutcalls.getList();
					try {
						getCalls();
					} catch(NullPointerException e){
						e.printStackTrace();
						Tools.showLong("服务器数据错误, 请稍后再试");
						finish();
					}
					setValue();
				} else {
					Tools.showShort("暂无数据");
				}
			}
			break;
		case 17:
			if(PhoneParser.isSuccess(jsonString)){
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("通话申请成功").setMessage("稍后会有来电, 请稍后...")
				.setNegativeButton("回到主页", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); // 由关闭监听回到主页, 只打开一次
					}
					
				}).show();
				// The listener runs on every kind of dismissal, including the back key, so any way
				// of closing this dialog goes to the main page.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						startActivity(new Intent(MyOutcallActivity.this, MainActivity.class));
					}
				});
			} else {
				new AlertDialog.Builder(this).setTitle("通话申请失败")
				.setMessage("请稍后再试")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
			break;
		}
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		// Shown for either request code, so a failed dial request gives the same message as an
		// empty order list.
		Tools.showShort("暂无数据");
	}

}
