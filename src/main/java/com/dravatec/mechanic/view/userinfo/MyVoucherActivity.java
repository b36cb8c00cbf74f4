/*
 * Shows the signed-in mechanic's vouchers as a list, with a header giving the total available
 * amount and a footer of three text lines. onCreate shows a progress dialog and requests the
 * coupon list with tag 9. On success the callback reads the parsed entity from CApplication rather
 * than from the returned string, then adds the header and footer and sets the adapter. voucherList
 * is shared by the adapter and the intro button and is assigned only inside one of the two network
 * callbacks. The intro button scrolls to the end of the list and makes the footer lines flash
 * using a Timer.
 */
package com.dravatec.mechanic.view.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.CouponListEntity;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_myvoucherlist)
public class MyVoucherActivity extends Activity implements HttpClientBiz.JsonListener {

	@ViewInject(R.id.lv_act_myvoucherlist_mainlist)
	ListView lvMain;
	private CouponListEntity myVoucherList;
	private List<CouponListEntity.CouponDetailEntity> voucherList;
	View footer;
	/**
	 * Current footer text colour, GREY or ORANGE; each timer tick toggles it, and it is reset to
	 * GREY when a flash run ends.
	 */
	private int color = 0;
	/**
	 * Number of ticks in the current flash run; reset to 0 when the run stops.
	 */
	private int count = 0;
	private final int GREY = 0, ORANGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		Tools.showDialog(this, "正在更新代金券列表");
		// The tag 9 here is what onSimpleJsonSuccess checks before building the list.
		HttpClientBiz.jsonSimpleGetter("https://api.autoservice.example/interface/mechanic/coupon/getCoupon?m_id="
				+ CApplication.instanse.getMyInfo().getM_id(), this, 9);
		findViewById(R.id.view_act_myvoucherlist_titlebt).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(MyVoucherActivity.this,
								MainActivity.class));
					}
				});

	}

	/**
	 * Header and footer are added before the adapter is set, which is the order older ListView
	 * versions require.
	 */
	private void setList() {
		setListviewHeaderAndFooter();
		MyAdatper adapter = new MyAdatper();
		lvMain.setAdapter(adapter);
	}

	private void setListviewHeaderAndFooter() {
		View header = View.inflate(this, R.layout.header_act_myvoucherlist,
				null);
		TextView totalMoney = (TextView) header
				.findViewById(R.id.tv_header_act_myvoucherlist);
		// Falls back to "0" when no coupon entity was loaded, as on the failure path.
		totalMoney.setText("您目前可用代金券金额: ￥" + (myVoucherList == null ? "0" : myVoucherList.getTotalMoney()));
		lvMain.addHeaderView(header);

		footer = View.inflate(this, R.layout.footer_act_myvoucherlist, null);
		lvMain.addFooterView(footer);
	}

	@OnClick(R.id.bt_act_myvoucherlist_introducewindow)
	public void introduce(View view) {
		try {
			// Position 0 is the header, so index size() is the last voucher and puts the footer
			// near view; for example, with 3 vouchers, item 3 is selected and the footer sits at
			// 4. If that index throws, the previous index is tried and any further error is
			// ignored.
			lvMain.setSelection(voucherList.size());
		} catch (IndexOutOfBoundsException e) {
			try {
				lvMain.setSelection(voucherList.size() - 1);
			} catch (Exception e1) {

			}
		}
		spark();
	}

	public void spark() {
		final TextView[] tvs = new TextView[] {
				(TextView) footer.findViewById(R.id.tv_footer1),
				(TextView) footer.findViewById(R.id.tv_footer2),
				(TextView) footer.findViewById(R.id.tv_footer3), };
		// Each call creates its own Timer, and that timer cancels itself after the run.
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on a background thread, so text colours are changed through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (color == GREY) {
							color = ORANGE;
							tvs[0].setTextColor(0xFFEA5404);
							tvs[1].setTextColor(0xFFEA5404);
							tvs[2].setTextColor(0xFFEA5404);
						} else {
							color = GREY;
							tvs[0].setTextColor(0xFF999999);
							tvs[1].setTextColor(0xFF999999);
							tvs[2].setTextColor(0xFF999999);
						}

					}
				});
				// The test uses count before the increment, so ticks with count 0 to 10 only
				// toggle, and the twelfth tick cancels. The final grey reset is queued after that
				// tick's toggle, so the lines always end grey.
				if (count++ > 10) {
					color = GREY;
					count = 0;
					timer.cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvs[0].setTextColor(0xFF999999);
							tvs[1].setTextColor(0xFF999999);
							tvs[2].setTextColor(0xFF999999);
						}
					});
				}
			}
		};

		// First tick after 1 ms, then every 100 ms, so a run lasts about 1.1 seconds.
		timer.schedule(timerTask, 1, 100);

	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		if (tag == 9) {
			// jsonString is not read; the list comes from the entity held by CApplication.
			myVoucherList = CApplication.instanse.getCouponListEntity();
			voucherList = myVoucherList.getList();
			setList();
		}
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		Tools.showLong("获取代金券列表失败, 请稍后再试");
		// With an empty list the intro button still works. No adapter is set here, so only the
		// header (showing "0") and the footer appear.
		voucherList = new ArrayList<CouponListEntity.CouponDetailEntity>(); // 没有取到列表时按空列表处理
		setListviewHeaderAndFooter();
	}

	private class MyAdatper extends BaseAdapter {

		@Override
		public int getCount() {
			return voucherList.size();
		}

		@Override
		public Object getItem(int position) {
			return voucherList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its layout once and caches both TextViews in a ViewHolder stored
			// as the view's tag; recycled rows reuse it.
			if (convertView == null) {
				convertView = View.inflate(MyVoucherActivity.this,
						R.layout.item_act_myvoucherlist, null);
				holder = new ViewHolder();
				holder.tvPrice = (TextView) convertView
						.findViewById(R.id.tv_item_act_myvoucherlist_price);
				holder.tvValidate = (TextView) convertView
						.findViewById(R.id.tv_item_act_myvoucherlist_validate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// A recycled view without a holder is returned as it is, without binding data.
				if (holder == null)
					return convertView;
			}
			CouponListEntity.CouponDetailEntity voucher = voucherList.get(position);
			holder.tvPrice.setText("￥" + voucher.getCoupon_value());
			// The " N/A " placeholders stay if parsing fails. The deadline is parsed first, so a
			// bad deadline leaves both placeholders, while a bad provide time leaves only the
			// provide placeholder.
			String deadLine = " N/A ";
			String provide = " N/A ";
			try {
				SimpleDateFormat formatDead = new SimpleDateFormat("yyyy-MM-dd");
				Date dateDead = formatDead.parse(voucher.getDeadline());
				deadLine = new SimpleDateFormat("MM月dd日").format(dateDead);
				SimpleDateFormat formatPro = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date dateProvide = formatDead
						.parse(voucher.getProvide_time());
				provide = new SimpleDateFormat("MM月dd日").format(dateProvide);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Shows the range as provide-date "-" deadline, each in MM月dd日 form.
			holder.tvValidate.setText("有效期" + provide + "-" + deadLine);
			return convertView;
		}

		private class ViewHolder {
			TextView tvPrice;
			TextView tvValidate;
		}

	}
}
