/*
 * Base for the Robolectric UI tests: ApiStandIn starts once per test class and is reset before
 * every test, and each test then waits for the app's own startup requests. Every helper waits by
 * pumping the main looper through waitUntil, so answers from network threads get delivered. next
 * consumes started-activity intents in order. login chains typing, the code request, the server's
 * recorded code and next.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.dravatec.mechanic.view.singleactivity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.api.ApiStandIn;

/** Runs the app against the API stand-in: starts it, resets it to its seed, and drives screens like a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	/**
	 * Seeded phone; LoginTest expects it to log in as m_id 1001.
	 */
	protected static final String USER_PHONE = "13800000001";

	@BeforeClass
	public static void startServer()
	{
		ApiStandIn.start();
	}

	@Before
	public void resetServer()
	{
		ApiStandIn.reset();
		// Without this wait a test could start before CApplication's checkNav and evaluate-content
		// data arrive, and would see an unloaded app.
		waitUntil(() -> CApplication.instanse.checkNav() && CApplication.instanse.getEvaluteContent() != null);
	}

	/** A test that failed mid-request leaves the app's progress dialog open; the next test must not inherit it. */
	@After
	public void closeDialog()
	{
		Tools.dismissDialog();
	}

	/** Lets the main looper run until the condition holds (requests answered), for at most 10 seconds. */
	protected static void waitUntil(BooleanSupplier condition)
	{
		// The deadline is wall-clock time; idling the looper never advances it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Runs tasks posted to the main thread, such as response callbacks, then sleeps
			// briefly so background threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		// One last idle runs tasks posted together with the answer; with an always-true condition
		// this idle is all that happens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity the app starts, checks its class and creates it. */
	protected static <T extends Activity> T next(Class<T> type)
	{
		// Peeking leaves the intent queued for the take below, which removes it so a later call
		// sees the following start.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building with the started intent hands its extras to the new activity.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for an alert the app shows after an answer; the progress dialog is an AlertDialog too and does not count. */
	protected static AlertDialog alert()
	{
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void waitForToast(String text)
	{
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs in through the login screen with the code the stand-in sent, and opens the main screen. */
	protected static MainActivity login(String phone)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_act_login_phonenum, phone);
		login.findViewById(R.id.tv_act_login_getcode).performClick();
		waitUntil(() -> ApiStandIn.smsCode(phone) != null);
		type(login, R.id.et_act_login_verifycode, ApiStandIn.smsCode(phone));
		login.findViewById(R.id.tv_act_login_dologin).performClick();
		MainActivity main = next(MainActivity.class);
		assertNotNull(CApplication.instanse.getMyInfo());
		return main;
	}
}
