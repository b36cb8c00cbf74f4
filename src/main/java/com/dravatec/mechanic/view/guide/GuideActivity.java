/*
 * Shows the guide images in a ViewPager, one ImageView per page, and reveals the enter button only
 * on the last page. Tapping the button opens LoginActivity and finishes this screen, so pressing
 * back does not return to the guide. ViewUtils injects the views from the annotations, so inject
 * must run before any field is used.
 */
package com.dravatec.mechanic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatec.mechanic.R;
import com.dravatec.mechanic.view.singleactivity.LoginActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 首次启动的用户指导, 最后一页的按钮进入登录
 */
@ContentView(R.layout.activity_userguide)
public class GuideActivity extends Activity {

	@ViewInject(R.id.vp_act_userguide_mainpager)
	ViewPager vpGuide;

	@ViewInject(R.id.tv_act_userguide_enter)
	TextView tvEnter;

	private int[] guides = { R.drawable.guide1, R.drawable.guide2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Hidden at first because page 0 is not the last page, and onPageSelected is not called
		// for the starting page.
		tvEnter.setVisibility(View.GONE);
		vpGuide.setAdapter(new GuideAdapter());
		vpGuide.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 只在最后一页显示进入按钮
				tvEnter.setVisibility(position == guides.length - 1 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@OnClick(R.id.tv_act_userguide_enter)
	public void enter(View v) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return guides.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the ImageView itself, so comparing references is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(GuideActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(guides[position]);
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view added in instantiateItem, so pages leaving the pager's range are
			// released.
			container.removeView((View) object);
		}
	}
}
