/*
 * Boots the app under Robolectric and walks through its screens. The ApiStandIn server is started
 * once before the test. The manifest's launcher activity is then built and its visible texts are
 * printed, and each activity it starts is followed in turn, up to five screens. On the guide
 * screen the walk pages to the end and clicks enter so that it can go on.
 */
package com.dravatec.mechanic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.api.ApiStandIn;

/**
 * Starts the app here: the API stand-in, then the manifest's launcher activity under Robolectric,
 * following each screen it starts and printing its visible texts.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@BeforeClass
	public static void startServer()
	{
		ApiStandIn.start();
	}

	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The loop ends when no activity was started during the 4 seconds of looper time below, or
		// after five screens, so screens that keep relaunching each other cannot keep the run
		// going forever.
		for (int screens = 0; intent != null && screens < 5; screens++)
		{
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Runs the tasks the activity posted during setup, so views they fill already hold
			// their text when it is read.
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder texts = new StringBuilder();
			collectTexts(activity.getWindow().getDecorView(), texts);
			System.out.println("== " + type.getSimpleName() + ":" + texts);
			// Only the guide screen has this pager, so findViewById gives null elsewhere; on the
			// guide, enter stays hidden until the last page is shown.
			ViewPager pager = activity.findViewById(R.id.vp_act_userguide_mainpager);
			if (pager != null)
			{
				pager.setCurrentItem(pager.getAdapter().getCount() - 1);
				activity.findViewById(R.id.tv_act_userguide_enter).performClick();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			// getNextStartedActivity removes the intent it returns, so each started screen is
			// followed only once.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void collectTexts(View view, StringBuilder texts)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			// An empty field falls back to its hint; views hidden themselves or through an
			// ancestor never get here because of the isShown check.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				texts.append(" [").append(shown).append(']');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
