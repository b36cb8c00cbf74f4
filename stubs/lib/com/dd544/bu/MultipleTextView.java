// Stand-in for MultipleTextView (com.dd544.bu), a tag picker: tappable text tags laid out in wrapping rows;
// a tap toggles a tag's selection (orange when selected, grey when not).
package com.dd544.bu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class MultipleTextView extends ViewGroup {
	private static final int SELECTED_COLOR = 0xffea5404;
	private static final int UNSELECTED_COLOR = 0xff999999;

	private final int gap;

	public MultipleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	/** Replaces the tags with one unselected tag per text. */
	public void setTextViews(List<String> texts) {
		removeAllViews();
		for (String text : texts) {
			TextView tag = new TextView(getContext());
			tag.setText(text);
			tag.setTextColor(UNSELECTED_COLOR);
			tag.setPadding(gap, gap / 2, gap, gap / 2);
			tag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(!v.isSelected());
					((TextView) v).setTextColor(v.isSelected() ? SELECTED_COLOR : UNSELECTED_COLOR);
				}
			});
			addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/** The texts of the selected tags in order, joined with ","; "" when none is selected. */
	public String getSelectedTabs() {
		StringBuilder selected = new StringBuilder();
		for (int i = 0; i < getChildCount(); i++) {
			TextView tag = (TextView) getChildAt(i);
			if (tag.isSelected()) {
				if (selected.length() > 0) {
					selected.append(',');
				}
				selected.append(tag.getText());
			}
		}
		return selected.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + gap;
			width = Math.max(width, x - gap);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + child.getMeasuredWidth(),
					getPaddingTop() + y + child.getMeasuredHeight());
			x += child.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
