/*
 * A two-tab switcher: a click on either title sets selectedIndex, swaps the rounded selected and
 * unselected backgrounds and notifies the TabSelectListener. setSelectedTabIndex and setTabTitles
 * only store values, which onReadyToShow applies without calling the listener.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

import ui.widgets.OverScrollView;

/**
 * Notifies tab select listener and changing tabs view colors and titles
 */
public class CustomTabLayout extends OverScrollView {

	private TextView titleView0;
	private TextView titleView1;
    private String title0;
    private String title1;
	private int selectedIndex;
	private TabSelectListener listener;


    public interface TabSelectListener{
		void onTabSelected(int selectedIndex);
	}

	public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
	}

	private void bindClicks() {
        titleView0.setOnClickListener(this::selectFirstTab);
        titleView1.setOnClickListener(this::selectSecondTab);
	}

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_tab, this, true);

        findTabViews();
        bindClicks();
    }

	private void findTabViews() {
		titleView0 = findViewById(R.id.tab_title_0);
        titleView1 = findViewById(R.id.tab_title_1);
	}

	/**
	 * Each tab has its own unselected drawable, start for tab 0 and end for tab 1, matching the
	 * branches in onReadyToShow.
	 */
	private void selectFirstTab(View view) {
		selectedIndex = 0;

		titleView0.setBackgroundResource(
			R.drawable.custom_rounded_tab_background_selected
		);

        titleView1.setBackgroundResource(
			R.drawable.custom_rounded_tab_background_unselected_end
		);

		// The listener fires on every click, even on the tab that is already selected.
		if (listener != null) {
			listener.onTabSelected(selectedIndex);
		}
	}

    private void selectSecondTab(View view) {
        selectedIndex = 1;

        titleView1.setBackgroundResource(
			R.drawable.custom_rounded_tab_background_selected
		);

        titleView0.setBackgroundResource(
			R.drawable.custom_rounded_tab_background_unselected_start
		);

		if (listener != null) {
			listener.onTabSelected(selectedIndex);
		}
	}

	@Override
	public void onReadyToShow() {
		titleView0.setText(title0);
		titleView1.setText(title1);

		// Only 0 and 1 change the backgrounds; any other index leaves in place the ones from the
		// layout or the last click.
		switch (selectedIndex) {
			case 0:
				titleView0.setBackgroundResource(
					R.drawable.custom_rounded_tab_background_selected
				);

				titleView1.setBackgroundResource(
					R.drawable.custom_rounded_tab_background_unselected_end
				);

				break;

			case 1:
				titleView1.setBackgroundResource(
					R.drawable.custom_rounded_tab_background_selected
				);

				titleView0.setBackgroundResource(
					R.drawable.custom_rounded_tab_background_unselected_start
				);

				break;
		}
	}

	public int getSelectedTabIndex() {
		return selectedIndex;
	}

	public void setListener(TabSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * No range check and no listener call; the value is applied by the next onReadyToShow.
	 */
	public void setSelectedTabIndex(int index) {
		selectedIndex = index;
	}

	/**
	 * Needs at least two entries and uses only the first two; a null or shorter array keeps the
	 * previous titles.
	 */
	public void setTabTitles(String[] titles) {
		if (titles != null && titles.length > 1) {
			title0 = titles[0];
			title1 = titles[1];
		}
	}

}
