/*
 * Shows a splash screen that chooses the next screen and can offer an update download. onCreate
 * schedules a 3.5-second jump and, only on Wi-Fi, requests version info. jump always cancels the
 * pending runnable first, so only the latest schedule fires. A version reply cancels the jump and
 * reschedules it, either directly or through the update dialog's buttons and dismissal. A tap on
 * the image shortens the wait to one second.
 */
package com.dravatec.mechanic.view.singleactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.util.NetUtils;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.guide.GuideActivity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;

import org.json.JSONObject;

@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends Activity implements HttpClientBiz.JsonListener, View.OnClickListener {

	private static final String url = "https://api.carmechanic.example/interface/version/version_update?type=1&from=2";

	/**
	 * Created in onCreate; every jump runnable is posted to it and removed from it.
	 */
	Handler handler;
	Runnable jumpRunnable;

	@ViewInject(R.id.iv_act_welcome_mainbg)
	View view;
	/**
	 * versionName and apkUri are filled from the version reply and read later by showTheDialog and
	 * doDonwLoad.
	 */
	private String versionName;
	private String apkUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewUtils.inject(this);
		handler = new Handler();
		Tools.showDialog(this, "正在检查新版本");

		// Scheduled before any request, so navigation still happens without Wi-Fi or when the
		// request fails, because onSimpleJsonFailed does nothing.
		jump(3500);
		view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.welcome_alpha));
		view.setOnClickListener(this);
		if (NetUtils.isWifi(this)) {
			HttpClientBiz.jsonSimpleGetter(url, this, -10);
		}

	}

	/**
	 * The destination is chosen when jump is called, not when the runnable runs: guide first, then
	 * main if logged in, otherwise login. Each runnable closes the progress dialog before leaving.
	 */
	private void jump(int time) {
		// 只保留最后一次跳转，避免重复打开页面
		if (jumpRunnable != null)
			handler.removeCallbacks(jumpRunnable);
		if (CApplication.instanse.needUserGuide()) {
			jumpRunnable = new Runnable() {
				public void run() {
					Tools.dismissDialog();
					startActivity(new Intent(WelcomeActivity.this, GuideActivity.class));
					finish();
				}
			};
		} else if (CApplication.instanse.isLoggedIn()) {
			// 已经登录了，直接跳转到主页面
			jumpRunnable = new Runnable() {
				public void run() {
					Tools.dismissDialog();
					startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
					finish();
				}
			};
		} else {
			// 否则就自动跳转到登录页面
			jumpRunnable = new Runnable() {
				public void run() {
					Tools.dismissDialog();
					startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
					finish();
				}
			};
		}
		handler.postDelayed(jumpRunnable, time);
	}

	@Override
	protected void onStop() {
		if (jumpRunnable != null)
			handler.removeCallbacks(jumpRunnable);
		super.onStop();
		// Removing the runnable and then finishing means a splash that is left early never opens a
		// page later.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSimpleJsonSuccess(int tag, String jsonString) {
		// Cancels the 3.5-second jump before parsing, so it cannot fire while the reply is handled
		// or the dialog is open.
		handler.removeCallbacks(jumpRunnable);
		try {
			JSONObject jObj = new JSONObject(jsonString);
			versionName = jObj.getString("version_number");
			String versionCode = jObj.getString("v_id");
			apkUri = jObj.getString("file");

			// Compares the installed versionCode with v_id; installed 5 against "6" takes the
			// update path. A non-numeric v_id throws and reaches the catch, which jumps.
			if (getVersionCode() >= Integer.parseInt(versionCode)) {
				// 如果已经是最新版本,则不进行下面的操作
				jump(1000);
				Tools.showLong("您的应用是最新版");
			} else {
				// 如果是Wifi情况下就弹出对话框,在其他网络情况下不进行操作
				if (NetUtils.isWifi(this)) {
					showTheDialog();
				} else {
					jump(1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 版本信息有误时照常跳转, 否则会停在欢迎页
			jump(1000);
		}
	}

	@Override
	public void onSimpleJsonFailed(int tag) {
	}

	// 下面几个方法是和版本更新相关的
	private String getVersionName() throws PackageManager.NameNotFoundException {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}

	private int getVersionCode() throws PackageManager.NameNotFoundException {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		// The integer build number, not the display name, is what gets compared with the server's
		// v_id.
		int versionCode = packInfo.versionCode;
		return versionCode;
	}

	/**
	 * Both buttons call jump(1000); the dialog then dismisses, and onDismiss calls jump(500),
	 * which replaces it. A back-key cancel also dismisses, so the effective wait is always 500 ms.
	 */
	private void showTheDialog() throws PackageManager.NameNotFoundException {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("更新提示").setMessage("当前版本:" + getVersionName() + "，最新版本:" + versionName + "。是否立即更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDonwLoad();
						jump(1000);
					}
				}).setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
						jump(1000);
					}
				}).show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				jump(500);
			}
		});
	}

	private void doDonwLoad() {
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(apkUri);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// The download runs only over Wi-Fi, to external storage under /icar, named with the
		// server's versionName.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setVisibleInDownloadsUi(true);
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/icar");
		file.mkdirs();
		request.setDestinationUri(Uri.fromFile(new File(file, "icarmechanic" + versionName + ".apk")));

		long id = downloadManager.enqueue(request);

		// The enqueue id is stored in CApplication.
		CApplication.instanse.setDownloadId(id);
	}

	@Override
	public void onClick(View v) {
		// The wait is shortened to one second, replacing whatever jump was pending.
		jump(1000);
	}

}
