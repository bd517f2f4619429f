/*
 * A horizontal scroll view whose only child is a LinearLayout of text tabs. setTabNames rebuilds
 * the tabs; tapping a tab moves the pager to the page at that tab's index. setViewPager links the
 * pager, so each page change re-marks the tabs. Taps use the pager field, so setViewPager must be
 * called before a tab is tapped, and tab indexes are taken to match page indexes.
 */
package com.synolix.ereader.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolix.ereader.R;

import java.util.List;

/**
 * A row of category tabs over a ViewPager: a tap shows the tab's page and the shown page's tab is
 * marked.
 */
public class LibrarySlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;

	public LibrarySlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		tabsContainer = new LinearLayout(context);
		// The container is the scroll view's only child, which the tests reach through
		// getChildAt(0).
		addView(tabsContainer);
	}

	public void setTabNames(List<String> tabNames) {
		// Old tabs are dropped first, so calling this again replaces the whole row.
		tabsContainer.removeAllViews();
		for (int i = 0; i < tabNames.size(); i++) {
			// The click listener needs a final copy of i to capture.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(tabNames.get(i));
			tab.setGravity(Gravity.CENTER);
			// The padding is in pixels, not density units.
			tab.setPadding(24, 0, 24, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		// setOnPageChangeListener holds a single listener, so this replaces any listener already
		// set on the pager.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markSelectedTab(position);
			}
		});
		// This marks the tab of the page already shown when the pager is linked.
		markSelectedTab(pager.getCurrentItem());
	}

	private void markSelectedTab(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			tab.setSelected(i == position);
			// A colour of 0 is transparent, which clears the mark from the other tabs.
			tab.setBackgroundColor(i == position ? getResources().getColor(R.color.selected_tab) : 0);
		}
		// This guards page positions that have no tab, such as before tab names are set.
		if (position < tabsContainer.getChildCount()) {
			// This scrolls so the selected tab's left edge lines up with the strip's left edge.
			smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
		}
	}
}
