/*
 * Shows the signed-in mechanic's profile read-only. onCreate hides the bottom bar, shows a
 * progress dialog and requests the profile with operation code 0, and onSimpleJsonSuccess parses
 * the reply into myInfo and fills the text and image views. Tapping the head or either certificate
 * opens a full-screen zoomable view of that picture, which needs myInfo to have arrived first.
 * Leaving the screen asks the application to refresh its cached user info.
 */
package com.dravatec.mechanic.view.edituserinfo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.UserInfoEntity;
import com.dravatec.mechanic.model.util.BitmapHelper;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@ContentView(R.layout.activity_mechanicdetails)
public class AfterEditActivity extends Activity implements HttpClientBiz.JsonListener {


	/**
	 * Null until the profile reply is parsed; onImageClick checks it before reading any picture
	 * path.
	 */
	UserInfoEntity myInfo;
	@ViewInject(R.id.tv_act_mechanicdetail_title)
	TextView tvTitle;
	@ViewInject(R.id.tv_act_mechanicdetail_48hours)
	TextView tv48hours;
	@ViewInject(R.id.tv_act_mechanicdetail_name)
	TextView tvName;
	@ViewInject(R.id.tv_act_mechanicdetail_rate)
	TextView tvRate;
	@ViewInject(R.id.tv_act_mechanicdetail_brand)
	TextView tvBrand;
	@ViewInject(R.id.tv_act_mechanicdetail_area)
	TextView tvArea;
	@ViewInject(R.id.tv_act_mechanicdetail_company)
	TextView tvCompany;
	@ViewInject(R.id.tv_act_mechanicdetail_price)
	TextView tvPrice;
	@ViewInject(R.id.tv_act_mechanicdetail_brief)
	TextView tvBrief;
	@ViewInject(R.id.iv_act_mechanicdetail_certify1)
	ImageView ivCertify1;
	@ViewInject(R.id.iv_act_mechanicdetail_certify2)
	ImageView ivCertify2;
	@ViewInject(R.id.civ_act_mechanicdetail_head)
	ImageView ivHead;
	@ViewInject(R.id.fl_act_mechanicdetial_bottombar)
	FrameLayout flBottombar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		findViewById(R.id.view_act_mechanicdetail_titlebt)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AfterEditActivity.this.onBackPressed();
					}
				});
		Tools.showDialog(this, "\u6b63\u5728\u83b7\u53d6\u4e2a\u4eba\u4fe1\u606f");
		flBottombar.setVisibility(View.GONE);
		// The 0 here is the operation code that onSimpleJsonSuccess switches on.
		HttpClientBiz.jsonSimpleGetter("https://api.carservice.example/interface/mechanic/user/user_info?m_id="
				+ CApplication.instanse.getMyInfo().getM_id(), this,
				0);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every exit, so the application's cached user info is reloaded.
		CApplication.instanse.freshData(CApplication.NetKeys.USER_INFO);
	}

	@Override
	public void onSimpleJsonSuccess(int opeCode, String response) {
		if (dialog!=null && dialog.isShowing())
			dialog.dismiss();
		switch (opeCode) {
		case 0:

			myInfo = JSON.parseObject(response, UserInfoEntity.class);
			// The title is the name followed directly by the grade name, with no separator.
			tvTitle.setText(myInfo.getM_name() + myInfo.getGrade_name());
			if (!TextUtils.isEmpty(myInfo.getAvatar())){
				// The base host is put in front of the stored avatar path, and an empty avatar
				// leaves the head view unchanged.
				BitmapHelper.setHeadWithDefault(this, ivHead, "https://api.carservice.example" + myInfo.getAvatar());
			}
			tvName.setText(myInfo.getM_name());
			tvRate.setText(myInfo.getGrade_name());
			try{
				// Commas in the specialty list become spaces, so A,B shows as A B. If the value is
				// null, the replace throws and the raw value is set instead.
				tvBrand.setText(myInfo.getProfess_name().replace(",", " "));
			}catch(Exception e){
				tvBrand.setText(myInfo.getProfess_name());
			}
			tvArea.setText(myInfo.getCity());
			tvCompany.setText(myInfo.getCompany_name());
			tvBrief.setText(myInfo.getExperience());
			tvPrice.setText(myInfo.getM_price());
			List<String> imgs = myInfo.getCertificate_img_src();
			// The last certificate path goes to the first view and the one before it to the
			// second. With one path, the first view loads and then index -1 throws, leaving the
			// second view as it was; with no paths, nothing loads.
			try {
				if (!TextUtils.isEmpty(imgs.get(imgs.size() - 1)))
					BitmapHelper.setImgSetted(this, ivCertify1, "https://api.carservice.example"
							+ imgs.get(imgs.size() - 1),
							R.drawable.default_certification);
				if (!TextUtils.isEmpty(imgs.get(imgs.size() - 2)))
					BitmapHelper.setImgSetted(this, ivCertify2, "https://api.carservice.example"
							+ imgs.get(imgs.size() - 2),
							R.drawable.default_certification);
			} catch (IndexOutOfBoundsException e) {

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSimpleJsonFailed(int opeCode) {
	}

	Dialog dialog;

	@OnClick({ R.id.civ_act_mechanicdetail_head,
			R.id.iv_act_mechanicdetail_certify1,
			R.id.iv_act_mechanicdetail_certify2 })
	public void onImageClick(View v){
		// A tap that comes before the reply only shows a wait toast.
		if (myInfo==null){
			Tools.showShort("\u6b63\u5728\u83b7\u53d6\u6280\u5e08\u6570\u636e");
			return;
		}
		// Starts as the bare host; if the path lookup below throws, it stays that way and
		// showPicture falls back to the default drawable.
		String src = "https://api.carservice.example";
		List<String> imgs = myInfo.getCertificate_img_src();
		switch (v.getId()) {
		case R.id.civ_act_mechanicdetail_head:
			src += myInfo.getAvatar();
			showPicture(src,true);
			break;
		case R.id.iv_act_mechanicdetail_certify1:
			try {
				src += imgs.get(imgs.size() - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPicture(src,false);
			break;
		case R.id.iv_act_mechanicdetail_certify2:
			try {
				src += imgs.get(imgs.size() - 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			showPicture(src,false);
			break;
		}
	}
	private void showPicture(String src,boolean isHeadShot){
		final Dialog imageDialog = new Dialog(AfterEditActivity.this, R.style.dialog);
		WindowManager manager = getWindowManager();
		// The dialog content is sized to the full display so the picture fills the screen.
		int width = manager.getDefaultDisplay().getWidth();
		int height = manager.getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		FrameLayout fl = new FrameLayout(AfterEditActivity.this);
		fl.setLayoutParams(params);
		PhotoView iv = new PhotoView(AfterEditActivity.this);
		iv.setLayoutParams(params);
		iv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				// A single tap anywhere on the picture closes the viewer.
				imageDialog.dismiss();
			}
		});
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		fl.addView(iv);
		// The bare host means no path was appended, so a local default drawable is shown instead
		// of a network load.
		if(!"https://api.carservice.example".equals(src)){
			if (isHeadShot)
				BitmapHelper.setImgSetted(this, iv, src, R.drawable.default_head);
			else{
				BitmapHelper.setImgSetted(this, iv, src, R.drawable.default_certification);
			}
		}else{
			if (isHeadShot){
				iv.setImageResource(R.drawable.default_head);
			}else{
				iv.setImageResource(R.drawable.default_certification);
			}
		}
		imageDialog.setContentView(fl);
		imageDialog.show();
	}
}
