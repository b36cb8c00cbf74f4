/*
 * Shows a mechanic's profile, feedback and a bottom action bar, and drives the pay-then-call flow
 * for that mechanic. onCreate first fills the views from the summary entity passed in the intent,
 * then issues two GET requests whose replies come back through onSimpleJsonSuccess by tag: 8 loads
 * the full detail and decides the bottom bar, and 7 loads feedback. The fields phoneAgain and
 * justPaid decide whether the bottom button opens PayActivity or requests a call (tag 17). A
 * payment result broadcast, received only between onResume and onPause, either offers to call at
 * once or sets those same flags so the call can be placed later.
 */
package com.dravatec.mechanic.view.mechanicdetailandpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.FeedbackEntity;
import com.dravatec.mechanic.model.entity.MechanicDetailEntity;
import com.dravatec.mechanic.model.entity.MechanicEntity;
import com.dravatec.mechanic.model.parser.FeedbackJsonParser;
import com.dravatec.mechanic.model.parser.PhoneParser;
import com.dravatec.mechanic.model.util.BitmapHelper;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.Iterator;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * @Description: 主页中技师点击进入的时候
 */
@ContentView(R.layout.activity_mechanicdetails)
public class MechanicDetailActivity extends Activity implements
		HttpClientBiz.JsonListener {

	@ViewInject(R.id.tv_act_mechanicdetail_rate)
	TextView tvRate;

	@ViewInject(R.id.tv_act_mechanicdetail_feedbackcounts)
	TextView tvFeedbackCount;

	@ViewInject(R.id.tv_act_mechanicdetail_title)
	TextView tvTitle;

	@ViewInject(R.id.civ_act_mechanicdetail_head)
	ImageView ivHead;

	@ViewInject(R.id.tv_act_mechanicdetail_name)
	TextView tvName;

	@ViewInject(R.id.tv_act_mechanicdetail_brand)
	TextView tvBrand;

	@ViewInject(R.id.tv_act_mechanicdetail_area)
	TextView tvArea;

	@ViewInject(R.id.iv_act_mechanicdetail_certify1)
	ImageView ivCertify1;

	@ViewInject(R.id.iv_act_mechanicdetail_certify2)
	ImageView ivCertify2;

	@ViewInject(R.id.tv_act_mechanicdetail_company)
	TextView tvCompany;

	@ViewInject(R.id.tv_act_mechanicdetail_brief)
	TextView tvBrief;

	@ViewInject(R.id.tv_act_mechanicdetail_price)
	TextView tvPrice;

	@ViewInject(R.id.ll_act_mechanicdetail_feedbackcontentparent)
	LinearLayout llFeedbackDetailParent;

	@ViewInject(R.id.lv_act_maintainerdetails_feedbackcontentparent)
	ListView lvFeedbackContent;

	@ViewInject(R.id.sv_act_maintainerdetails_detailparent)
	ScrollView svBody;

	@ViewInject(R.id.fl_act_mechanicdetial_bottombar)
	FrameLayout flBottombar;

	@ViewInject(R.id.ll_act_mechanicdetail_bottompriceparent)
	LinearLayout llBottomPriceParent;

	@ViewInject(R.id.tv_act_mechanicdetail_48hours)
	TextView tv48hours;
	
	@ViewInject(R.id.tv_act_mechanicdetail_bottomprice)
	TextView tvBottomPrice;

	@ViewInject(R.id.tv_act_mechanicdetail_consultnow)
	TextView tvdoSubmit;

	/**
	 * Three counts that setFeedbacks reads at indexes 0, 1 and 2 for the very satisfied, satisfied
	 * and unsatisfied labels; null until the tag 7 reply arrives.
	 */
	private String[] feedbackCount;
	private List<FeedbackEntity.FeedbackDetail> feedbackList;

	/**
	 * Full detail from the tag 8 reply; it stays null until that reply parses, and consultNow and
	 * onImageClick refuse to act while it is null.
	 */
	private MechanicDetailEntity mechanicDetail;// 网络简历
	private MechanicEntity simpleMechanicInfo; // 简单简历
	private BroadcastReceiver receiver;
	/**
	 * False while the feedback list overlay covers the body, so onBackPressed slides the overlay
	 * out instead of finishing.
	 */
	boolean backable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		simpleMechanicInfo = (MechanicEntity) getIntent().getSerializableExtra(
				"mechanic");

		// If no summary entity was passed, setValues throws on the null field and the catch leaves
		// the views empty until the tag 8 reply fills them.
		try {
			setValues();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 开启dialog
		Tools.showDialog(this, "正在获取技师详情");
		String mId ;
		// Without an intent extra the screen shows the signed-in user's own profile, which also
		// keeps the bottom bar hidden later because the ids match.
		if (simpleMechanicInfo == null) {
			mId=CApplication.instanse.getM_id();
		} else {
			mId = simpleMechanicInfo.getM_id();
		}
		// Tag 8 returns the detail and tag 7 the comment list; each tag's handler writes to its
		// own views, so the order of the two replies does not matter.
		HttpClientBiz.jsonSimpleGetter("https://api.mechanic-service.example/interface/mechanic/user/user_info?m_id="
				+ mId+"&u_id="+CApplication.instanse.getMyInfo().getM_id(), this, 8);

		HttpClientBiz.jsonSimpleGetter("https://api.mechanic-service.example/interface/mechanic/comment/comment_list?m_id=" + mId, this, 7);
		LogUtils.i("onCreate");
	}

	/**
	 * Overwrites what the summary-based setValues() showed with the network detail; the avatar is
	 * only reloaded when a path is present.
	 */
	private void setValues(MechanicDetailEntity mechanic) {
		tvTitle.setText(mechanic.getM_name() + mechanic.getGrade_name());
		if (!TextUtils.isEmpty(mechanic.getAvatar())) {
			BitmapHelper.setHeadWithDefault(this, ivHead, "https://api.mechanic-service.example"
					+ mechanic.getAvatar());
		}
		tvName.setText(mechanic.getM_name());
		tvRate.setText(mechanic.getGrade_name());
		try {
			// Comma-separated specialties are shown space-separated, e.g. "a,b" becomes "a b"; if
			// replace throws, the catch falls back to the raw value.
			tvBrand.setText(mechanic.getProfess_name().replace(",", " "));
		} catch (Exception e) {
			tvBrand.setText(mechanic.getProfess_name());
		}
		tvArea.setText(mechanic.getCity());
		tvCompany.setText(mechanic.getCompany_name());
		tvBrief.setText(mechanic.getExperience());
		tvPrice.setText(mechanic.getM_price());
	}

	private void setValues() {
		tvTitle.setText(simpleMechanicInfo.getM_name()
				+ simpleMechanicInfo.getGrade_name());
		if (!TextUtils.isEmpty(simpleMechanicInfo.getAvatar())) {
			BitmapHelper.setHeadWithDefault(this, ivHead, "https://api.mechanic-service.example"
					+ simpleMechanicInfo.getAvatar());
		}
		tvName.setText(simpleMechanicInfo.getM_name());
		tvRate.setText(simpleMechanicInfo.getGrade_name());
		try {
			tvBrand.setText(simpleMechanicInfo.getProfess_name().replace(",",
					" "));
		} catch (Exception e) {
			tvBrand.setText(simpleMechanicInfo.getProfess_name());
		}
		tvArea.setText(simpleMechanicInfo.getCity());
		tvCompany.setText(simpleMechanicInfo.getCompany_name());
		tvBrief.setText(simpleMechanicInfo.getExperience());
		tvPrice.setText(simpleMechanicInfo.getM_price());
	}

	@OnClick(R.id.ib_act_login_back)
	public void onBackClicked(View view) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		// Registered only while the screen is in the foreground; onPause unregisters it and clears
		// the field so the next onResume registers a new one.
		if (receiver == null) {
			IntentFilter intentF = new IntentFilter(WxReceiver.ACTION);
			receiver = new WxReceiver();
			registerReceiver(receiver, intentF);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onPause();
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		switch (tag) {

		case 7:
			// The same reply is parsed twice: once into entities for the rows and once by
			// FeedbackJsonParser for the three counts.
			feedbackList = JSON.parseObject(jsonString, FeedbackEntity.class)
					.getContent();
			feedbackCount = FeedbackJsonParser.getFeedback(jsonString);
			setFeedbacks();
			break;
		case 8:
			// Every [] in the text becomes null before parsing, so fields the server sends as
			// empty arrays arrive as null rather than as empty lists.
			mechanicDetail = JSON.parseObject(
					jsonString.replace("[]", "null"),
					MechanicDetailEntity.class);
			if (mechanicDetail != null) {
				// 设置界面
				try {
					setValues(mechanicDetail);
				} catch (Exception e) {
					e.printStackTrace();
				}
				List<String> certs = mechanicDetail.getCertificate_img_src();
				try {
					// The last certificate path goes to ivCertify1 and the one before it to
					// ivCertify2. With one entry, ivCertify1 is set and get(-1) then throws into
					// the empty catch; with no entries or a null list, nothing is set.
					if (!TextUtils.isEmpty(certs.get(certs.size() - 1))) {
						BitmapHelper.setImgSetted(this, ivCertify1, "https://api.mechanic-service.example"
								+ certs.get(certs.size() - 1),
								R.drawable.default_certification);
					}
					if (!TextUtils.isEmpty(certs.get(certs.size() - 2))) {
						BitmapHelper.setImgSetted(this, ivCertify2, "https://api.mechanic-service.example"
								+ certs.get(certs.size() - 2),
								R.drawable.default_certification);
					}
				} catch (Exception e) {
				} // 资质证书图片可能不足两张

				// phoneAgain true means an existing order still waits for a call, so the bottom
				// button dials instead of paying.
				phoneAgain = hasOrderPendding(mechanicDetail);// 是否有待接电话
				// The bottom bar is only shown for another mechanic's profile; it stays hidden
				// when the ids match the signed-in user.
				if (!mechanicDetail.getM_id().equals(
						CApplication.instanse.getMyInfo().getM_id())) {

					if (phoneAgain) {
						llBottomPriceParent.setVisibility(View.GONE);
						tv48hours.setVisibility(View.VISIBLE);
						tvdoSubmit.setText("立即拨打");
					} else {

						llBottomPriceParent.setVisibility(View.VISIBLE);

						tv48hours.setVisibility(View.GONE);

						tvBottomPrice.setText(mechanicDetail.getM_price());

						tvdoSubmit.setText("立即咨询");
					}
					
					flBottombar.setVisibility(View.VISIBLE);
				}
			}
			break;
			case 17:
				// Reply to a dial request from consultNow or the payment dialog. On success the
				// button is enabled again as a repurchase button and phoneAgain is cleared, so the
				// next tap opens PayActivity.
				if (PhoneParser.isSuccess(jsonString)) {
					// 获取成功,恢复按钮
					tvdoSubmit.setClickable(true);
					tvdoSubmit.setText("再次购买");
					tvdoSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_orange));
					phoneAgain = false;
				
					// 刷新主界面
					CApplication.instanse.refreshMain(true);
					
				} else {
					onSimpleJsonFailed(tag);
				}
				break;
		}
	}

	private void setFeedbacks() {
		// Needs at least three entries in feedbackCount, otherwise the array access throws.
		tvFeedbackCount.setText("非常满意:" + feedbackCount[0] + "  满意:"
				+ feedbackCount[1] + "  不满意:" + feedbackCount[2]);
		if (feedbackList != null) {
			Iterator<FeedbackEntity.FeedbackDetail> iter = feedbackList.iterator();
			View itemContent;
			TextView tvPhone;
			TextView tvRate;
			TextView tvDetail;
			FeedbackEntity.FeedbackDetail fd;
			int i = 0;
			// hasNext is checked before ++i, so i counts only items actually read. At most two
			// rows are inlined: with five comments, two rows are added and the third check stops
			// at i = 3.
			while (iter.hasNext() && ++i <= 2) {
				fd = iter.next();
				itemContent = View.inflate(this,
						R.layout.item_act_mechanicdetail_feedbackdetail, null);
				tvPhone = (TextView) itemContent
						.findViewById(R.id.tv_act_maintainerdetails_feedbackcontent_phone);
				tvRate = (TextView) itemContent
						.findViewById(R.id.tv_act_maintainerdetails_feedbackcontent_rate);
				tvDetail = (TextView) itemContent
						.findViewById(R.id.tv_act_maintainerdetails_feedbackcontent_detail);
				String phoneNum = fd.getValuator_name();
				// An 11-character name such as 13812345678 is masked to 138****5678; a shorter
				// value makes substring throw and is shown wrapped in asterisks instead.
				try {
					tvPhone.setText(phoneNum.substring(0, 3) + "****"
							+ phoneNum.substring(7, 11));
				} catch (Exception e) {
					tvPhone.setText("***" + phoneNum + "***");
				}
				tvRate.setText(fd.getContent_type());
				tvDetail.setText(fd.getComment_content());
				llFeedbackDetailParent.addView(itemContent);
			}
		}
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
		// Dial failures restore the button only if the dial request had disabled it, and they
		// dismiss the progress dialog shown for the call.
		if (tag == 17) {
			// 拨号失败: 恢复拨号时禁用的按钮, 可以再次拨打
			Tools.dismissDialog();
			if (!tvdoSubmit.isClickable()) {
				tvdoSubmit.setClickable(true);
				tvdoSubmit.setText("立即拨打");
				tvdoSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_orange));
			}
			Tools.showShort("联系技师失败, 请稍后再试");
			return;
		}
		Tools.showShort("获取详情失败");
	}

	@OnClick({
			R.id.ll_act_mechanicdetail_feedbackcontentparent,
			R.id.ll_act_maintainerdetails_feedbackisntfullparent })
	public void popFeedbackDetailCome(View view) {
		// Tapping the feedback area with no comments shows a toast instead of an empty overlay.
		if (feedbackList == null || feedbackList.size() < 1) {
			Tools.showShort("暂无");
			return;
		}
		// The list overlay gets all comments, while the inline area shows at most two; hiding the
		// scroll view and clearing backable makes back close the overlay.
		MechanicFeedbackDetailAdapter adapter = new MechanicFeedbackDetailAdapter(
				this, feedbackList);
		lvFeedbackContent.setAdapter(adapter);
		lvFeedbackContent.setVisibility(View.VISIBLE);
		lvFeedbackContent.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.from_right_trans_anim));
		svBody.setVisibility(View.GONE);
		backable = false;
	}

	@OnItemClick(R.id.lv_act_maintainerdetails_feedbackcontentparent)
	public void popFeedbackDetailBack(AdapterView<?> parent, View view,
			int position, long id) {
		popBack();
	}

	private void popBack() {
		// The list is hidden only in onAnimationEnd so the slide-out stays visible; backable is
		// reset at once, so a second back press during the animation finishes the activity.
		svBody.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.to_right_trans_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lvFeedbackContent.setVisibility(View.GONE);
			}
		});
		lvFeedbackContent.startAnimation(anim);
		backable = true;
	}

	@Override
	public void onBackPressed() {
		if (backable) {
			super.onBackPressed();
		} else {
			popBack();
		}
	}

	@OnClick(R.id.tv_act_mechanicdetail_consultnow)
	public void consultNow(View view) {
		// Guards taps made before the tag 8 reply, or when that reply parsed without an id.
		if (mechanicDetail == null || mechanicDetail.getM_id() == null) {
			Tools.showLong("获取技师详情失败, 请稍后再试");
			return;
		}
		if (phoneAgain) {
			Tools.showDialog(this, "正在联系技师");
			// justPaid picks the order number saved by the payment flow via readOrdersn; otherwise
			// the pending order from the detail is used. The button is disabled and greyed until
			// the tag 17 reply or a failure restores it.
			HttpClientBiz.jsonSimpleGetter("https://api.mechanic-service.example/interface/mechanic/orders/userDialPhone?"
					+ "customerNumber="+CApplication.instanse.getMyInfo().getIphone()+"&cphone="+mechanicDetail.getIphone()+"&ordersn="+(justPaid ? CApplication.instanse.readOrdersn() : mechanicDetail.getOrdersinfo().getOrdersn()),
					this, 17);
			tvdoSubmit.setText("正在拨号");
			tvdoSubmit.setClickable(false);
			tvdoSubmit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_corner_grey));
		} else {
			// With no pending call, the full detail is handed to PayActivity under the key
			// mechanicpay.
			Intent intent = new Intent(this, PayActivity.class);
			Bundle data = new Bundle();
			data.putSerializable("mechanicpay", mechanicDetail);
			intent.putExtras(data);
			startActivity(intent);
		}
	}

	// 放大查看owner图片 head certify1 certify2
	@OnClick({ R.id.civ_act_mechanicdetail_head,
			R.id.iv_act_mechanicdetail_certify1,
			R.id.iv_act_mechanicdetail_certify2 })
	public void onImageClick(View view) {
		if (mechanicDetail == null) {
			Tools.showShort("正在获取技师数据");
			return;
		}
		// url starts as the bare base prefix. If a certificate index is out of range, the catch
		// leaves it unchanged, and showPicture treats that bare prefix as no image and shows the
		// default drawable.
		String url = "https://api.mechanic-service.example";
		List<String> certs = mechanicDetail.getCertificate_img_src();
		switch (view.getId()) {
		case R.id.civ_act_mechanicdetail_head:
			url = url + mechanicDetail.getAvatar(); // 详情里的头像
			showPicture(url, true);
			break;
		case R.id.iv_act_mechanicdetail_certify1:
			try {
				url = url + certs.get(certs.size() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			showPicture(url, false);

			break;
		case R.id.iv_act_mechanicdetail_certify2:
			try {
				url = url + certs.get(certs.size() - 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPicture(url, false);

			break;
		}
	}

	/**
	 * 全屏显示图片,点击关闭
	 * @param url
	 * @param isHead
	 */
	private void showPicture(final String url, boolean isHead) {
		final Dialog imageDialog = new Dialog(this, R.style.dialog);
		WindowManager wm = getWindowManager();
		// The dialog content is sized to the full display, and a tap anywhere on the photo closes
		// it.
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		FrameLayout fl = new FrameLayout(this);
		fl.setLayoutParams(params);

		PhotoView iv = new PhotoView(this);
		iv.setLayoutParams(params);
		iv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				imageDialog.dismiss();
			}
		});

		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		fl.addView(iv);
		if (!"https://api.mechanic-service.example".equals(url)) {
			if (isHead) {
				BitmapHelper.setImgSetted(this, iv, url, R.drawable.default_head);
			} else {
				BitmapHelper.setImgSetted(this, iv, url,
						R.drawable.default_certification);
			}
		} else {
			if (isHead) {
				iv.setImageResource(R.drawable.default_head);
			} else {
				iv.setImageResource(R.drawable.default_certification);
			}
		}
		imageDialog.setContentView(fl);
		imageDialog.show();
	}

	/**
	 * Handles the payment result broadcast. errcode 0 offers the call dialog; -1 (also the default
	 * when the extra is missing) and -2 show a failure message; other codes are ignored.
	 */
	private class WxReceiver extends BroadcastReceiver {
		public static final String ACTION = "com.dravatec.mechanic.WXPAY";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION.equals(intent.getAction())) {
				int code = intent.getIntExtra("errcode", -1);
				switch (code) {
				case 0:
					showPhoneDialog();
					break;
				case -1:
					showFailDialog("当前网络繁忙，请稍后再试。");
					break;
				case -2:
					showFailDialog("您取消了订单。");
					break;
				}
				// Removing the sticky broadcast keeps the next registerReceiver in onResume from
				// redelivering the same result.
				removeStickyBroadcast(intent);
			}
		}
	}
	
	/**
	 * Set from hasOrderPendding on the tag 8 reply and by the payment dialog's later option, and
	 * cleared after a successful dial.
	 */
	boolean phoneAgain;
	boolean justPaid; // 付款后选了稍后拨打: 拨打刚付款的订单
	/**
	 * The single payment-success dialog; showPhoneDialog dismisses an open one before replacing
	 * it.
	 */
	Dialog dialog;

	/**
	 * Only call_status 1 or 2 counts as pending, e.g. "2" gives true and "3" false. A missing
	 * order, a null status or non-numeric text makes parsing throw and leaves status at 0, so the
	 * result is false.
	 */
	private boolean hasOrderPendding(MechanicDetailEntity mechanic) {
		// 用status来判断ordersinfo是否为空
		int status = 0;
		try {
			status = Integer.parseInt(mechanic.getOrdersinfo().getCall_status());
		} catch (Exception e) {
			// no orders pendding
		}
		return status == 1 || status == 2;
	}

	private void showFailDialog(String msg) {
		new AlertDialog.Builder(MechanicDetailActivity.this).setTitle("支付失败").setMessage(msg)
				.setNeutralButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	// 弹出拨打电话
	private void showPhoneDialog() {
		// The main screen is told to refresh after a successful payment.
		CApplication.instanse.refreshMain(true);
		View dialogView = View.inflate(MechanicDetailActivity.this,
				R.layout.alertdialog_paysuccess, null);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(MechanicDetailActivity.this, R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.show();
		View cancel = dialogView.findViewById(R.id.tv_pay_alert_cancel);
		View phoneNow = dialogView.findViewById(R.id.tv_pay_alert_dopay);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Choosing later turns the bottom bar into a dial button and sets justPaid, so
				// consultNow dials the order number saved by the payment flow rather than the one
				// in the loaded detail.
				phoneAgain=true;
				justPaid=true;
				llBottomPriceParent.setVisibility(View.GONE);
				tv48hours.setVisibility(View.VISIBLE);
				tvdoSubmit.setText("立即拨打");
			}
		});
		phoneNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Tools.showDialog(MechanicDetailActivity.this, "付款成功,正在联系技师");
				// Dials at once for the order just paid; the reply comes back as tag 17, like a
				// dial from consultNow.
				String url="https://api.mechanic-service.example/interface/mechanic/orders/userDialPhone?"+"customerNumber="+CApplication.instanse.getMyInfo().getIphone()+
						"&cphone="+mechanicDetail.getIphone()+"&ordersn="+CApplication.instanse.readOrdersn();
				HttpClientBiz.jsonSimpleGetter(url,
						MechanicDetailActivity.this, 17);
			}
		});
	}
}
