/*
 * Builds a horizontal bar of equal-width toggle tabs, each inflated with three line views (left,
 * bottom, right) that draw the outline of the open tab. setButtons(int) must run first, since it
 * creates the tab and line arrays that every other method indexes. A click goes to the optional
 * listener first. If the listener does not consume it, the click either closes the open tab or
 * opens the clicked one. selectedTabId and isShowing together record which tab is open.
 */
package com.dravatec.mechanic.view.mainpage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.dravatec.mechanic.R;

/**
 * 搜索条件View
 */
public class ExpandTabView extends LinearLayout implements View.OnClickListener {
    private ToggleButton[] tabs;
    /**
     * -1 means no tab has been selected yet, or resetButtons has run since.
     */
    private int selectedTabId = -1;
    private boolean isShowing = false;
    private Context mContext;
    private View[][] lines;
    private OnTabButtonClickListener mOnTabButtonClickListener;

    public ExpandTabView(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        mContext = context;
    }

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        mContext = context;
    }

    public void setButtons(int buttonCount) {
        tabs = new ToggleButton[buttonCount];
        lines = new View[buttonCount][3];
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Each tab gets an equal share of the screen width: 1080 px over 3 buttons gives 360 px
        // each. One params object is shared by all tabs.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth / buttonCount,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < buttonCount; i++) {
            View toggleParent = View.inflate(mContext, R.layout.item_exptogbutton, null);
            toggleParent.setLayoutParams(params);
            initButtons(toggleParent, i);
            addView(toggleParent);
            // The index is stored as the tag so onClick can recover which tab was pressed.
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int buttonId = (Integer) v.getTag();
        boolean toContinue = true;
        // the listener returns true when it has handled the click itself
        if (mOnTabButtonClickListener != null) {
            toContinue = !mOnTabButtonClickListener.onTabClick(buttonId);
        }
        if (!toContinue)
            return;
        // A second click on the open tab closes it. Clicking another tab, or the same tab after
        // its lines were hidden elsewhere (isShowing false), opens it instead.
        if (buttonId == selectedTabId && isShowing) {
            tabs[buttonId].setChecked(false);
            hideAllLines();
        } else {
            setLinesShow(buttonId);
            // setChecked(true) must come after setLinesShow, because that call goes through
            // hideAllLines, which unchecks every tab.
            tabs[buttonId].setChecked(true);
            isShowing = true;
        }
        // The clicked tab is recorded even when it was just closed, so the next click on it
        // reopens it.
        selectedTabId = buttonId;
    }

    public void setButtons(int buttonCount, String... str) {
        setButtons(buttonCount);
        setTabTitle(str);
    }

    // 需要预先调用setButtons(int buttonCount)
    public void setButtons(String... str) {
        setTabTitle(str);
    }

    public void setButtons(String title, int id) {
        // Out-of-range ids are ignored. A valid title change also closes any open tab.
        if (id >= 0 && id < tabs.length) {
            tabs[id].setText(title);
            hideAllLines();
        }
    }

    public void resetButtons() {
        hideAllLines();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setChecked(false);
        }
        selectedTabId = -1;
    }

    private void initButtons(View toggleParent, int i) {
        tabs[i] = (ToggleButton) toggleParent.findViewById(R.id.tb_fragment_main_togglebuttons);
        lines[i][0] = toggleParent.findViewById(R.id.line_fragment_main_threebuttons_leftline);
        lines[i][1] = toggleParent.findViewById(R.id.line_fragment_main_threebuttons_bottomline);
        lines[i][2] = toggleParent.findViewById(R.id.line_fragment_main_threebuttons_rightline);
    }

    private void setTabTitle(String... str) {
        // Titles are applied only when they fit. More titles than tabs leaves every tab unchanged,
        // and fewer titles leave the remaining tabs' text as it was.
        if (str.length <= tabs.length) {
            for (int i = 0; i < str.length; i++) {
                tabs[i].setText(str[i]);
            }
        }
    }

    /**
     * The open tab shows its side lines and hides its bottom line. The outermost tabs also hide
     * their outer edge: with 3 tabs, id 0 hides its left line and id 2 hides its right line.
     */
    private void setLinesShow(int id) {
        hideAllLines();
        lines[id][0].setVisibility(View.VISIBLE);
        lines[id][1].setVisibility(View.INVISIBLE);
        lines[id][2].setVisibility(View.VISIBLE);
        if (id == 0) {
            lines[id][0].setVisibility(View.INVISIBLE);
        }
        if (id == tabs.length - 1) {
            lines[id][2].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns every tab to the closed look, with only the bottom line visible, and unchecks all
     * tabs. selectedTabId is left as it was.
     */
    public void hideAllLines() {
        for (int i = 0; i < tabs.length; i++) {
            lines[i][0].setVisibility(View.INVISIBLE);
            lines[i][1].setVisibility(View.VISIBLE);
            lines[i][2].setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setChecked(false);
        }
        isShowing = false;
    }

    public void setOnTabButtonClickListener(
            OnTabButtonClickListener mOnTabButtonClickListener) {
        this.mOnTabButtonClickListener = mOnTabButtonClickListener;
    }

    public interface OnTabButtonClickListener {
        /**
         * Returning true consumes the click and skips the tab's own open and close handling.
         */
        boolean onTabClick(int buttonId);
    }
}
