/*
 * Hosts the main screen, where two bottom-bar entries switch one container between the mechanic
 * list fragment (left) and a user fragment (right). isLeft tracks which one is shown, and
 * switchBottomBts mirrors it in the checked and unchecked bottom views. The mechanic-list request,
 * with the list fragment as its receiver, is sent on creation, on restart when the application
 * asks for a refresh, and through refreshMechanicList. A static instance field exposes the live
 * activity to other code between onCreate and onDestroy.
 */
package com.dravatec.mechanic.view.mainpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.userinfo.UserFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 主页面
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends FragmentActivity {
    @ViewInject(R.id.ll_activity_main_bottom_leftchecked)
    private View leftChecked;
    @ViewInject(R.id.ll_activity_main_bottom_leftunchecked)
    private View leftUnChecked;
    @ViewInject(R.id.ll_activity_main_bottom_rightchecked)
    private View rightChecked;
    @ViewInject(R.id.ll_activity_main_bottom_rightunchecked)
    private View rightUnChecked;
    /**
     * Set in onCreate and cleared in onDestroy, so other code must check it for null before use.
     */
    public static MainActivity instance;

    private boolean isLeft = true;
    private int containerId;
    private FragmentManager fragmentManager;
    private MechanicListFragment leftFm;
    private Fragment rightFm;
    private final int TOLEFT = 0;
    private final int TORIGHT = 1;
    /**
     * Holds the time of the last back press that showed the exit toast. Starting at 0 makes the
     * first press show the toast rather than exit.
     */
    private long lastTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        try {
            // Removes any sticky broadcast with this action so receivers registered afterwards do
            // not receive it. Any exception is ignored.
            removeStickyBroadcast(new Intent("com.dravatec.mechanic.WXPAY"));
        } catch (Exception e) {
        }
        CApplication.instanse.freshData(CApplication.NetKeys.MAIN_RESUME);
        containerId = R.id.fl_activity_main_fmcontainer;
        instance = this;
        initBottomBar();
        setListeners();
        // initFragment must run before the request below, which passes leftFm as its receiver.
        initFragment();
        Tools.showDialog(this,
                getResources().getString(R.string.fm_mechaniclist_refreshing));
        HttpClientBiz.jsonSimpleGetter("https://api.mechanic-service.example/interface/mechanic/user/user_list?m_id="
                + CApplication.instanse.getMyInfo().getM_id(), leftFm, 2);
    }

    @Override
    protected void onRestart() {
        // Reloads only when the application's refresh flag is set, then clears the flag so later
        // restarts skip the reload.
        if (CApplication.instanse.refreshMain()) {
            HttpClientBiz.jsonSimpleGetter("https://api.mechanic-service.example/interface/mechanic/user/user_list?m_id="
                    + CApplication.instanse.getMyInfo().getM_id(), leftFm, 2);
            CApplication.instanse.freshData(CApplication.NetKeys.MAIN_RESUME);
            CApplication.instanse.refreshMain(false);
        }
        super.onRestart();
    }

    public void refreshMechanicList() {
        // Skipped when no list fragment exists yet.
        if (leftFm != null)
            HttpClientBiz.jsonSimpleGetter("https://api.mechanic-service.example/interface/mechanic/user/user_list?m_id="
                    + CApplication.instanse.getMyInfo().getM_id(), leftFm, 2);
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        // 重建时(如旋转屏幕)沿用恢复的Fragment, 不再叠加一个新的列表页
        leftFm = (MechanicListFragment) fragmentManager.findFragmentByTag("left");
        rightFm = fragmentManager.findFragmentByTag("right");
        if (leftFm != null) {
            // The list counts as shown unless a restored user fragment is visible.
            isLeft = rightFm == null || rightFm.isHidden();
            switchBottomBts();
            return;
        }
        leftFm = new MechanicListFragment();
        fragmentManager.beginTransaction().add(containerId, leftFm, "left").commit();
    }

    private void setListeners() {
        View leftParent = findViewById(R.id.fl_activity_main_leftparent);
        View rightParent = findViewById((R.id.fl_activity_main_rightparent));
        leftParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(TOLEFT);
            }
        });
        rightParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(TORIGHT);
            }
        });
    }

    private void switchFragment(int position) {
        switch (position) {
            case TOLEFT:
                if (!isLeft) {
                    // only add when leftFm is null
                    if (leftFm == null) {
                        leftFm = new MechanicListFragment();
                        fragmentManager.beginTransaction()
                                .add(containerId, rightFm).commit();
                    } else {
                        // Hiding and showing keeps both fragments attached, so each keeps its
                        // views and state across switches.
                        fragmentManager.beginTransaction().hide(rightFm)
                                .show(leftFm).commit();
                    }
                    isLeft = true;
                    switchBottomBts();
                }
                break;
            case TORIGHT:
                if (isLeft) {
                    // only add rightFm when it's null
                    if (rightFm == null) {
                        // The user fragment is created on first use and added with the tag
                        // "right", so initFragment can find it after the activity is recreated.
                        // Later switches only hide and show it.
                        rightFm = new UserFragment();
                        fragmentManager.beginTransaction()
                                .add(containerId, rightFm, "right").commit();
                    } else {
                        fragmentManager.beginTransaction().hide(leftFm)
                                .show(rightFm).commit();
                    }
                    isLeft = false;
                    switchBottomBts();
                }
                break;
        }
    }

    private void initBottomBar() {
        leftChecked = findViewById(R.id.ll_activity_main_bottom_leftchecked);
        leftUnChecked = findViewById(R.id.ll_activity_main_bottom_leftunchecked);
        rightChecked = findViewById(R.id.ll_activity_main_bottom_rightchecked);
        rightUnChecked = findViewById(R.id.ll_activity_main_bottom_rightunchecked);
        // Sets the starting bar state to match isLeft = true: left checked, right unchecked.
        leftUnChecked.setVisibility(View.GONE);
        rightChecked.setVisibility(View.GONE);
    }

    /**
     * Exactly one view of each checked/unchecked pair is visible, matching isLeft.
     */
    private void switchBottomBts() {
        if (isLeft) {
            leftChecked.setVisibility(View.VISIBLE);
            leftUnChecked.setVisibility(View.GONE);
            rightChecked.setVisibility(View.GONE);
            rightUnChecked.setVisibility(View.VISIBLE);
        } else {
            leftChecked.setVisibility(View.GONE);
            leftUnChecked.setVisibility(View.VISIBLE);
            rightChecked.setVisibility(View.VISIBLE);
            rightUnChecked.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            removeStickyBroadcast(new Intent("com.dravatec.mechanic.WXPAY"));
        } catch (Exception e) {
        }
        instance = null;
        super.onDestroy();
    }

    public int getBottomHeight() {
        // Returns the marker view's y coordinate within the window, in pixels.
        View view = findViewById(R.id.point_activity_main_bottomlocalpoint);
        int[] location = new int[2];
        view.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标，注意跟getLocationOnScreen区分
        return location[1];
    }

    public int getScreenWidth() {
        return getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * On the user page, back returns to the list. On the list, leftFm.handleBackPressed() gets the
     * first chance to handle it. Otherwise a second press within 3000 ms exits: a press at t=0
     * shows the toast, a press at t=2500 exits, and a press at t=3500 shows the toast again and
     * restarts the timer.
     */
    @Override
    public void onBackPressed() {
        if (!isLeft) {
            fragmentManager.beginTransaction().hide(rightFm).show(leftFm)
                    .commit();
            isLeft = true;
            switchBottomBts();
        } else if (!leftFm.handleBackPressed()) {
            long thisTime = System.currentTimeMillis();
            if (thisTime - lastTime < 3000) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, "再按返回键退出.",
                        Toast.LENGTH_LONG).show();
                lastTime = thisTime;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity's onTouchEvent is first passed to
        // leftFm.popWindowUp(). leftFm is set by initFragment during onCreate.
        leftFm.popWindowUp();
        return super.onTouchEvent(event);
    }
}
