/*
 * Exercises LoginActivity end to end against ApiStandIn: each test asks for a code through
 * codeRequested, reads the code the server recorded, and then logs in or forces a failure.
 * Failures come from a malformed phone, a wrong code, a banned seeded user, and one-shot answers
 * that replace the login reply. Success opens MainActivity and caches the user. The last test
 * feeds a hand-built SMS broadcast to the app.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dravatec.mechanic.model.dao.FileRWHelper;
import com.dravatec.mechanic.model.entity.UserInfoEntity;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.singleactivity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.api.ApiStandIn;

/** Login: code countdown, login with the sent code, its error paths and the SMS that fills the code. */
public class LoginTest extends AppTestCase
{
	@Test
	public void loginWithSentCodeOpensMainAndCachesUser()
	{
		LoginActivity login = codeRequested(USER_PHONE);
		// idleFor moves the looper clock three seconds without real waiting, so the countdown can
		// be read while it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TextView getCode = login.findViewById(R.id.tv_act_login_getcode);
		assertEquals("57秒后重新获取", getCode.getText().toString());
		assertFalse(getCode.isClickable());
		type(login, R.id.et_act_login_verifycode, ApiStandIn.smsCode(USER_PHONE));
		login.findViewById(R.id.tv_act_login_dologin).performClick();
		next(MainActivity.class);
		assertEquals("1001", CApplication.instanse.getMyInfo().getM_id());
		// The user cache file may appear only after MainActivity opens, so it is polled rather
		// than read at once.
		waitUntil(() -> FileRWHelper.readJson(CApplication.instanse, "userinfo") != null);
		assertEquals("张伟", JSON.parseObject(FileRWHelper.readJson(CApplication.instanse, "userinfo"), UserInfoEntity.class).getM_name());
	}

	@Test
	public void badPhoneWrongCodeAndBannedUserAreRefused()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Ten digits: refused locally with a toast, and no code is ever sent.
		type(login, R.id.et_act_login_phonenum, "1380000000");
		login.findViewById(R.id.tv_act_login_getcode).performClick();
		assertEquals(text(R.string.act_login_inputcorrect11phonenumber), ShadowToast.getTextOfLatestToast());
		assertNull(ApiStandIn.smsCode("1380000000"));

		login = codeRequested(USER_PHONE);
		String code = ApiStandIn.smsCode(USER_PHONE);
		// Raises the first digit by one modulo ten so the code differs in exactly one place; for
		// example 4821 becomes 5821, and 9821 becomes 0821.
		type(login, R.id.et_act_login_verifycode, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
		login.findViewById(R.id.tv_act_login_dologin).performClick();
		waitUntil(() -> ShadowToast.showedToast(text(R.string.act_login_loginfail_vercodeincorrect)));

		// This seeded phone belongs to a banned user, per the toast expected below.
		login = codeRequested("13700000009");
		type(login, R.id.et_act_login_verifycode, ApiStandIn.smsCode("13700000009"));
		login.findViewById(R.id.tv_act_login_dologin).performClick();
		waitUntil(() -> ShadowToast.showedToast(text(R.string.act_login_loginfail_userban)));
		// After a refusal no activity may start and no user may be stored.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(CApplication.instanse.getMyInfo());
	}

	@Test
	public void errorPageAndFailedRequestLeaveLoginOpenWithoutProgress()
	{
		LoginActivity login = codeRequested(USER_PHONE);
		type(login, R.id.et_act_login_verifycode, ApiStandIn.smsCode(USER_PHONE));
		// A 200 reply carrying an HTML page instead of JSON yields the generic failure toast.
		ApiStandIn.answerOnce("/interface/mechanic/login/login", 200, "<html>维护中</html>");
		login.findViewById(R.id.tv_act_login_dologin).performClick();
		waitForToast(text(R.string.act_login_loginfail_fail));
		ApiStandIn.answerOnce("/interface/mechanic/login/login", 500, "<html>Internal Server Error</html>");
		login.findViewById(R.id.tv_act_login_dologin).performClick();
		// Taken right after the click, the latest dialog is the login progress dialog; a 500 reply
		// must still close it.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(CApplication.instanse.getMyInfo());
	}

	@Test
	public void smsWithMatchWordsFillsCode()
	{
		LoginActivity login = codeRequested(USER_PHONE);
		String code = ApiStandIn.smsCode(USER_PHONE);
		// Built from the app's own match words so the SMS is recognised as a code message.
		String body = "【" + text(R.string.act_login_msmmatch_icarmanger) + "】您的" + text(R.string.act_login_msmmatch_vercode) + "是" + code + "，10分钟内有效。";
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new byte[][] { pdu(body) }));
		waitUntil(() -> code.equals(((TextView) login.findViewById(R.id.et_act_login_verifycode)).getText().toString()));
	}

	private static LoginActivity codeRequested(String phone)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_act_login_phonenum, phone);
		login.findViewById(R.id.tv_act_login_getcode).performClick();
		waitUntil(() -> ApiStandIn.smsCode(phone) != null);
		return login;
	}

	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static byte[] pdu(String body)
	{
		// One raw PDU: the fixed header, one length byte, then the body; for a 30-character body
		// the length byte is 60.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = { 0x00, 0x04, 0x0A, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0x00, 0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x00, 0x00, 0x23 };
		// Two bytes per character in UTF-16BE.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		out.write(head, 0, head.length);
		out.write(text.length);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}
}
