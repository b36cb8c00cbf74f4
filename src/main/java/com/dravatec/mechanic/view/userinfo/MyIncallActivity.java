/*
 * Shows the mechanic's incoming-call records held by the application object. Entries with no
 * consume money are dropped. The rest are split into all, successful (status "2" or "3") and
 * failed lists. A side filter panel, toggled with a slide animation, chooses which list the
 * ListView shows. Each row hides the middle digits of the customer number and turns status codes
 * into text.
 */
package com.dravatec.mechanic.view.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.MyIncallListEntity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的来电页面
 * 
 */
@ContentView(R.layout.activity_incall)
public class MyIncallActivity extends Activity {
	@ViewInject(R.id.lv_act_incall_mainlist)
	ListView lvCalls;

	@ViewInject(R.id.fl_act_incall_filterparent)
	FrameLayout filterParent;

	@ViewInject(R.id.cb_activity_incall)
	CheckBox cbFilter;
	/**
	 * Tracks whether the panel is open and is kept in step with cbFilter. slideTheFilter flips it
	 * every time it runs.
	 */
	boolean filterIsShowing;
	/**
	 * All three lists stay null when the cached list is null or empty, which is why the filter
	 * handlers check for null.
	 */
	List<MyIncallListEntity.MyIncallDetailEntity> calls;
	List<MyIncallListEntity.MyIncallDetailEntity> successCalls;
	List<MyIncallListEntity.MyIncallDetailEntity> failedCalls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		getCalls();
		setValue();
		View view = findViewById(R.id.view_act_incall_titlebt);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes to MainActivity by starting it rather than calling onBackPressed, so this
				// activity is not finished here.
				MyIncallActivity.this.startActivity(new Intent(
						MyIncallActivity.this, MainActivity.class));
			}
		});
	}

	private void getCalls() {
		// With no cached records the list has no adapter and the three filter lists are never
		// created.
		if (CApplication.instanse.getMyIncall().getList() == null
				|| CApplication.instanse.getMyIncall().getList().size() < 1) {
			this.lvCalls.setAdapter(null);
			return;
		} else {
			List<MyIncallListEntity.MyIncallDetailEntity> fromNet = CApplication
					.instanse.getMyIncall().getList();
			calls = new ArrayList<MyIncallListEntity.MyIncallDetailEntity>();
			successCalls = new ArrayList<MyIncallListEntity.MyIncallDetailEntity>();
			failedCalls = new ArrayList<MyIncallListEntity.MyIncallDetailEntity>();
			for (MyIncallListEntity.MyIncallDetailEntity call : fromNet) {
				// A record without consume money appears in none of the three lists.
				if (call.getConsume_money() == null)
					continue;
				// Status "2" (under three minutes) and "3" (completed) count as successful, and
				// every other status counts as failed. Each kept record goes into calls and into
				// exactly one of the other two lists.
				if (call.getCall_status().equals("2")
						|| call.getCall_status().equals("3")) {
					calls.add(call);
					successCalls.add(call);
				} else {
					calls.add(call);
					failedCalls.add(call);
				}
			}
		}
	}

	private void setValue() {
		// When calls is empty, getCalls has already cleared the adapter, so nothing is done here.
		if (calls == null || calls.size() < 1) {
		} else {
			MyAdapter adapter = new MyAdapter(calls);
			// Each filter builds a fresh adapter over its list, with no dividers and the list not
			// clickable.
			lvCalls.setDivider(null);
			lvCalls.setAdapter(adapter);
			lvCalls.setClickable(false);
		}
	}

	@OnClick(R.id.rl_act_incall_filterbt)
	public void filterOut(View view) {
		slideTheFilter();
	}

	@OnClick(R.id.tv_act_incall_filter_all)
	public void filteAllCalls(View view) {
		// A filter option is only tappable while the panel is open, so this slideTheFilter call
		// closes it before the list is swapped.
		slideTheFilter();
		setValue();
	}

	@OnClick(R.id.tv_act_incall_filter_success)
	public void filteSuccessCalls(View view) {
		slideTheFilter();
		if (successCalls == null || successCalls.size() < 1) {
			this.lvCalls.setAdapter(null);
		} else {
			MyAdapter adapter = new MyAdapter(successCalls);
			lvCalls.setDivider(null);
			lvCalls.setAdapter(adapter);
			lvCalls.setClickable(false);
		}
	}

	@OnClick(R.id.tv_act_incall_filter_failed)
	public void filteFailedCalls(View view) {
		slideTheFilter();
		if (failedCalls == null || failedCalls.size() < 1) {
			this.lvCalls.setAdapter(null);
		} else {
			MyAdapter adapter = new MyAdapter(failedCalls);
			lvCalls.setDivider(null);
			lvCalls.setAdapter(adapter);
			lvCalls.setClickable(false);
		}
	}

	private void slideTheFilter() {
		// Closing slides the panel out to the right, hides it and unchecks the box. Opening slides
		// it in from the right, shows it and checks the box.
		if (filterIsShowing) {
			cbFilter.setChecked(false);
			filterParent.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.to_right_trans_anim));
			filterParent.setVisibility(View.GONE);
			filterIsShowing = false;
		} else {
			cbFilter.setChecked(true);
			filterParent.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.from_right_trans_anim));
			filterParent.setVisibility(View.VISIBLE);
			filterIsShowing = true;
		}
	}

	/**
	 * Holds the list it is given, without a copy, and shows its entries in order.
	 */
	private class MyAdapter extends BaseAdapter {
		/** 来电列表的内容数据 */
		List<MyIncallListEntity.MyIncallDetailEntity> adapterCalls;

		public MyAdapter(
				List<com.dravatec.mechanic.model.entity.MyIncallListEntity.MyIncallDetailEntity> calls) {
			this.adapterCalls = calls;
		}

		@Override
		public int getCount() {
			return this.adapterCalls.size();
		}

		@Override
		public Object getItem(int position) {
			return this.adapterCalls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row inflates its views once and stores them in a ViewHolder tag. A recycled
			// row gets them back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(MyIncallActivity.this,
						R.layout.item_act_myincall, null);
				holder.tvPhone = (TextView) convertView
						.findViewById(R.id.tv_item_act_myincall_phone);
				holder.tvArea = (TextView) convertView
						.findViewById(R.id.tv_item_act_myincall_area);
				holder.tvDuration = (TextView) convertView
						.findViewById(R.id.tv_item_act_myincall_duration);
				holder.tvStatues = (TextView) convertView
						.findViewById(R.id.tv_item_act_myincall_status);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tv_item_act_myincall_time);
				holder.tvIncome = (TextView) convertView
						.findViewById(R.id.tv_item_act_myincall_income);
				// 保存在convertView中
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MyIncallListEntity.MyIncallDetailEntity call = adapterCalls.get(position);
			String number = call.getCustomerNumber();
			StringBuffer sb = new StringBuffer();
			// Characters at indexes 3 to 6 are masked, so "13812345678" becomes "138****5678" and
			// a five-character "12345" becomes "123**".
			for (int i = 0; i < number.length(); i ++) {
				if (i >= 3 && i <= 6) {
					sb.append("*");
				} else {
					sb.append(number.charAt(i));
				}
			}
			holder.tvPhone.setText(sb.toString());
			holder.tvArea.setText(call.getPerson().getCity());
			holder.tvDuration.setText("通 话:" + call.getCallDuration());
			// Unrecognised status codes keep the default "not connected" text. Code "0" is unpaid,
			// "1" not connected, "2" under three minutes and "3" completed.
			String callStatus = "未接通";
			if ("0".equals(call.getCall_status())) {
				callStatus = "用户未付款";
			}
			if ("1".equals(call.getCall_status())) {
				callStatus = "未接通";
			}

			if ("2".equals(call.getCall_status())) {
				callStatus = "不足三分钟";
			}
			if ("3".equals(call.getCall_status())) {
				callStatus = "已完成";
			}
			holder.tvStatues.setText(callStatus);
			holder.tvDate
					.setText("0000-00-00 00:00:00".equals(call.getCall_begins()) ? "通话尚未开始"
							: call.getCall_begins());
			holder.tvIncome.setText("收入:" + "￥" + (call.getConsume_money() == null ? "0"
					: call.getConsume_money()));
			// The income line follows getStatus(), not the call status. INVISIBLE rather than GONE
			// keeps the row height the same either way.
			holder.tvIncome.setVisibility(call.getStatus().equals("1") ? View.VISIBLE
					: View.INVISIBLE);
			return convertView;
		}

		/**
		 * Caches a row's six TextViews so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView tvPhone;
			TextView tvArea;
			TextView tvDate;
			TextView tvStatues;
			TextView tvDuration;
			TextView tvIncome;
		}
	}
}
