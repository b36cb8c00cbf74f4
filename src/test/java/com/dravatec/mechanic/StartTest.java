/*
 * Robolectric tests of how the app starts: WelcomeActivity leads to the guide, login or main
 * screen, an offered update queues a DownloadManager request and opens the installer, and the
 * cached user survives or is cleared across a repeated CApplication.onCreate. Each test steers the
 * ApiStandIn server through setVersion or answerOnce, and waits and screen checks go through
 * helpers inherited from AppTestCase.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dravatec.mechanic.model.dao.FileRWHelper;
import com.dravatec.mechanic.model.dao.SPRWHelper;
import com.dravatec.mechanic.view.guide.GuideActivity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.singleactivity.LoginActivity;
import com.dravatec.mechanic.view.singleactivity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import standin.api.ApiStandIn;

/** Start: welcome to guide, login or main, the update download and installer, the user cache across restarts. */
public class StartTest extends AppTestCase
{
	@Test
	public void freshInstallGoesFromWelcomeThroughGuideToLogin()
	{
		GuideActivity guide = welcomeLeadsTo(GuideActivity.class);
		View enter = guide.findViewById(R.id.tv_act_userguide_enter);
		// Enter is GONE on the first page and only becomes VISIBLE once the pager reaches its last
		// item.
		assertEquals(View.GONE, enter.getVisibility());
		ViewPager pager = guide.findViewById(R.id.vp_act_userguide_mainpager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		LoginActivity login = next(LoginActivity.class);
		assertEquals("获取验证码", ((TextView) login.findViewById(R.id.tv_act_login_getcode)).getText().toString());
	}

	@Test
	public void loggedInUserRestartsFromCacheToMain()
	{
		login(USER_PHONE);
		// Waits until the coupon list, the outgoing and incoming call lists and the cached
		// "userinfo" file all exist, that is, until the work after login has finished.
		waitUntil(() -> CApplication.instanse.getCouponListEntity() != null && CApplication.instanse.getMyOutcall() != null
				&& CApplication.instanse.getMyIncall() != null && FileRWHelper.readJson(CApplication.instanse, "userinfo") != null);
		// Waits one more second of wall-clock time, not looper time, before the cached file is
		// edited.
		long settled = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > settled);
		com.alibaba.fastjson.JSONObject cached = JSON.parseObject(FileRWHelper.readJson(CApplication.instanse, "userinfo"));
		// Only the cached file carries "张伟伟", so the assertion after onCreate shows that the user
		// was read from the cache and not fetched again; m_id "1001" then shows the rest of the
		// record was kept.
		FileRWHelper.writeJson(CApplication.instanse, cached.fluentPut("m_name", "张伟伟").toJSONString(), "userinfo");
		CApplication.instanse.onCreate();
		assertEquals("张伟伟", CApplication.instanse.getMyInfo().getM_name());
		welcomeLeadsTo(MainActivity.class);
		assertEquals("1001", CApplication.instanse.getMyInfo().getM_id());
	}

	@Test
	public void flushedUserIsSentToGuideAfterRestart()
	{
		login(USER_PHONE);
		CApplication.instanse.flushData();
		assertNull(CApplication.instanse.getMyInfo());
		// After flushData the first-launch check is true again, so the restart takes the
		// fresh-install path to the guide.
		assertTrue(SPRWHelper.isFirstTimeLaunchCheck(CApplication.instanse));
		CApplication.instanse.onCreate();
		welcomeLeadsTo(GuideActivity.class);
		assertNull(CApplication.instanse.getMyInfo());
	}

	@Test
	public void newerVersionOnWifiIsDownloadedAndInstalled()
	{
		onWifi();
		// The server then offers v_id "2" and version_number "2.0"; the file it names is its
		// download prefix + "2.0" + ".apk", which is where the URI ending in mechanic-2.0.apk
		// checked below comes from.
		ApiStandIn.setVersion(2);
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		AlertDialog dialog = alert();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("最新版本:2.0"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
		waitUntil(() -> shadowOf(dm).getRequestCount() == 1);
		Cursor c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		// The id is read from the first row of the query because the request's id is not known
		// until the download is queued.
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals("https://api.carmechanic.example/download/mechanic-2.0.apk", shadowOf(request).getUri().toString());
		// Marks the download successful and broadcasts ACTION_DOWNLOAD_COMPLETE with its id, as
		// the system would, so the app can react by starting the installer, checked below by
		// action, package MIME type and the downloaded file's URI.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(dm.getUriForDownloadedFile(id), install.getData());
	}

	@Test
	public void malformedVersionAnswerOnWifiStillLeavesWelcome()
	{
		onWifi();
		// The next version request gets status 200 with a body that has neither version_number nor
		// file; the test shows that the welcome screen still moves on to the guide.
		ApiStandIn.answerOnce("/interface/version/version_update", 200, "{\"errcode\":\"0\",\"v_id\":\"2.1\"}");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Waits until the most recent dialog is no longer showing before the looper clock is
		// advanced.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		next(GuideActivity.class);
	}

	private static void onWifi()
	{
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Sets the active network to a connected Wi-Fi network, the condition both version tests
		// run under.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Builds WelcomeActivity, advances the looper clock by 3.5 seconds so its delayed steps run,
	 * and returns whatever next gives for the expected type.
	 */
	private static <T extends Activity> T welcomeLeadsTo(Class<T> type)
	{
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		return next(type);
	}
}
