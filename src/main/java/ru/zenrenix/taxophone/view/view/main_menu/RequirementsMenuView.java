/*
 * Shows a tabbed menu with up to two panes, a requirements list and a pre-order time picker, each
 * created only when its manager reports it is needed. createMenuViews and addTabs walk the same
 * conditions in the same order, so a tab's position is also the index of its pane in menuViews.
 * Selecting a tab stores its position in selectedTab, logs analytics, marks only that pane active
 * and swaps it into the container. Callbacks from both panes are relayed to one host listener.
 * When no order is notified, the tab strip swallows every touch so the user cannot switch tabs.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import app.crew.CrewManager;
import order.OrderManager;
import app.requirements.RequirementsManager;

import app.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementsMenuView extends BaseMenuView implements
		MenuSelectRequirementsListView.MenuSelectRequirementsListener,
		MenuSelectPreOrderView.PreOrderListener {

	/*----------------------------------------------------------------------------------------------
	* Nested classes / enums
	*--------------------------------------------------------------------------------------------*/

	public interface RequirementsMenuListener {
		/**
		 * Host callbacks; most are passed on unchanged from the child panes, and a null listener
		 * means they are dropped.
		 */
		void onSelectionChanged();
		void onMenuClosed();
		void onSwipeChanged(boolean enableSwipe, boolean enableSwipeTop);
		void onMenuAction();
		void setMainContainerDraggingState(boolean onDraggingState);
		void openCommentInput();
		void onPhoneEntered();
	}

	/*----------------------------------------------------------------------------------------------
	* Members
	*--------------------------------------------------------------------------------------------*/

	private TabLayout tabLayout;
	/**
	 * Panes in tab order: the requirements pane, when present, is at 0, and the pre-order pane is
	 * at 1 after it or at 0 alone.
	 */
	private final List<BaseMenuView> menuViews = new ArrayList<>();
	private RequirementsMenuListener listener;
	/**
	 * Position of the current tab; it starts at 0 and is read by showMenu, setActive and
	 * selectTab.
	 */
	private int selectedTab;

	/*----------------------------------------------------------------------------------------------
	* Initialization
	*--------------------------------------------------------------------------------------------*/

	public RequirementsMenuView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_select_requirements_view, this, true);

		tabLayout = findViewById(R.id.requirements_tabs);

		// Panes are built before tabs and before showMenu, which looks panes up by index. The tab
		// listener is attached after the tabs are added, so adding them triggers none of its
		// analytics or scroll resets.
		createMenuViews();
		addTabs();
		setupTabListener();

		showMenu(selectedTab);
	}

	private void setupTabListener() {
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				selectedTab = tab.getPosition();
				// Positions are fixed here: 1 is taken as the pre-order tab and 0 as the
				// requirements tab, which holds only when both tabs exist.
				if (selectedTab == 1) {
					hideKeyboard(tabLayout);
					trackPreOrderOpen();
					trackPreOrderTab();
					// Sends onSwipeChanged(false, false) to the host when the pre-order pane
					// opens.
					notifyScrollReset();
				} else if (selectedTab == 0) {
					trackRequirementsOpen();
					trackRequirementsTab();
				}
				// Recomputes activity for all panes so that only the one at selectedTab becomes
				// active.
				setActive(true);
				showMenu(selectedTab);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
		});

		if (OrderManager.getInstance().isOrderNotified()) {
			if (OrderManager.getInstance().isOrderSearchable()) {
				// The first child of TabLayout is the strip that holds the tab views; giving the
				// second tab weight 1.5 against 1 makes it 60% of the strip width.
				ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
				View vgTab = vg.getChildAt(0);
				setTabWeight(vgTab, 1f);
				vgTab = vg.getChildAt(1);
				setTabWeight(vgTab, 1.5f);
			}
			// Selects the tab at selectedTab, which is still 0 at this point in construction.
			selectTab();
		} else {
			// ignoreTouch returns true for every event, so taps never reach the tabs; the ripple
			// is removed to match.
			tabLayout.setOnTouchListener(RequirementsMenuView::ignoreTouch);
			tabLayout.setTabRippleColor(null);
		}
	}

	private void addTabs() {
		TabLayout.Tab tabRequirements = tabLayout.newTab();
		boolean isRequirementsNotified = RequirementsManager.getInstance().isRequired();
		if (isRequirementsNotified) {
			tabRequirements.setText(R.string.requirements_views_list_title);
			tabLayout.addTab(tabRequirements);
		}

		boolean isOrderNotified = OrderManager.getInstance().isOrderNotified();
		if (isOrderNotified) {
			TabLayout.Tab tabPreOrder = tabLayout.newTab();
			tabPreOrder.setText(R.string.requirements_views_pre_order_time);
			tabLayout.addTab(tabPreOrder);
		}
	}

	private void createMenuViews() {
		menuViews.clear();
		int preOrderViewPosition = 0;

		boolean isRequirementsNotified = RequirementsManager.getInstance().isRequired();
		if (isRequirementsNotified) {
			preOrderViewPosition = 1;

			MenuSelectRequirementsListView mainView = new MenuSelectRequirementsListView(getContext());
			mainView.setListener(this);
			// Inserting at 0 and then setting preOrderViewPosition to 1 keeps the pre-order pane
			// after the requirements pane, matching the tab order in addTabs.
			menuViews.add(0, mainView);
		}

		boolean isOrderNotified = OrderManager.getInstance().isOrderNotified();
		if (isOrderNotified) {
			MenuSelectPreOrderView mainView = new MenuSelectPreOrderView(getContext());
			mainView.setListener(this);
			menuViews.add(preOrderViewPosition, mainView);
		}
	}

	@Override
	protected void onReadyToShow() {

	}

	/*----------------------------------------------------------------------------------------------
	* Properties
	*--------------------------------------------------------------------------------------------*/

	private static boolean ignoreTouch(View v, MotionEvent event) { return true; }

	public void setListener(RequirementsMenuListener listener) {
		this.listener = listener;
	}

	/*----------------------------------------------------------------------------------------------
	* Actions
	*--------------------------------------------------------------------------------------------*/

	@Override
	public void onSelectionChanged() {
		if (listener != null) listener.onSelectionChanged();
	}

	@Override
	public void onSwipeChanged(boolean limitHor, boolean limitVert) {
		if (listener != null) listener.onSwipeChanged(limitHor, limitVert);
	}

	public void setMainContainerDraggingState(boolean onDraggingState) {
		if (listener != null) listener.setMainContainerDraggingState(onDraggingState);
	}

	public void selectRequirementsTab() {
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		if (tab != null) {
			tab.select();
		}
	}

	public void selectPreOrderTab() {
		// The pre-order tab is at 1 only when the requirements tab precedes it; otherwise it is
		// the only tab, at 0.
		int position = RequirementsManager.getInstance().isRequired() ? 1 : 0;
		TabLayout.Tab tab = tabLayout.getTabAt(position);
		if (tab != null) {
			tab.select();
		}

		// After the tab is selected, the pre-order pane is asked to schedule its switch check; the
		// instanceof test skips this if another pane sits at that index.
		BaseMenuView menuView = menuViews.get(position);
		if (menuView instanceof MenuSelectPreOrderView) {
			((MenuSelectPreOrderView) menuView).scheduleSwitchCheck();
		}
	}

	@Override
	public void refreshViews() {
		// Forwards the refresh to every pane, skipping null entries.
		if (menuViews == null || menuViews.isEmpty()) return;
		for (BaseMenuView menuView : menuViews) {
			if (menuView == null) continue;
			menuView.refreshViews();
		}
	}

	public int getTabSelectedPosition(){
		return selectedTab;
	}

	@Override
	public void onPreOrderChanged() {
		// A pre-order change is reported to the host as a menu close.
		if (listener != null) listener.onMenuClosed();
	}

	@Override
	public void onMenuAction() {
		if (this.listener != null) this.listener.onMenuAction();
	}

	@Override
	public void onMenuClosed() {
		if (listener != null) listener.onMenuClosed();
	}

	@Override
	public void openCommentInput() {
		if (listener != null) listener.openCommentInput();
	}

	@Override
	public void onPhoneEntered() {
		if (listener != null) listener.onPhoneEntered();
	}

	@Override
	public void setActive(boolean active) {
		int menusCount = this.menuViews.size();

		for (int i = 0; i < menusCount; i++) {
			BaseMenuView menuView = this.menuViews.get(i);
			if (menuView == null) continue;

			// Only the pane whose index equals selectedTab receives the active flag; every other
			// pane is deactivated even when active is true.
			menuView.setActive(active && i == this.selectedTab);
		}
	}

	/*----------------------------------------------------------------------------------------------
	* Private methods
	*--------------------------------------------------------------------------------------------*/

	private void notifyScrollReset() {
		if (listener != null) {
			listener.onSwipeChanged(false, false);
		}
	}

	private void setTabWeight(View v, float weight) {
		if (v == null) return;
		// The cast requires the tab view to have LinearLayout parameters, which is why the weight
		// can be set on it.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
		layoutParams.weight = weight;
		v.setLayoutParams(layoutParams);
		v.requestLayout();
	}

	private void showMenu(int tabPos) {
		// Out-of-range positions, including any position when there are no panes, leave the
		// container unchanged.
		if (tabPos < 0 || tabPos >= menuViews.size()) return;

		// Position 1 shows the second pane, and any other valid position shows the first.
		BaseMenuView menu = tabPos != 1 ? this.menuViews.get(0) : this.menuViews.get(1);
		showViewInGroup(R.id.requirements_container, menu);
	}

	private void trackRequirementsTab() {
		Analytics.getInstance().logSessionStart();
	}

	private void trackPreOrderTab() {
		Analytics.getInstance().logPushReceived();
	}

	private void selectTab() {
		TabLayout.Tab tab = tabLayout.getTabAt(this.selectedTab);
		if (tab != null) {
			tab.select();
		}
	}

	private void trackRequirementsOpen() {
		CrewType crewType = CrewManager.getInstance().getCurrentCrewType();
		List<Requirement> requirements = RequirementsManager.getInstance().getFilteredRequirements(crewType, true, true);
		// The event records "true" when the filtered requirement list for the current crew type is
		// non-empty, and "false" when it is null or empty.
		boolean isRequirementSelected = (requirements != null && !requirements.isEmpty());
		Bundle bundle = new Bundle();
		bundle.putString("requirements_selected", isRequirementSelected ? "true" : "false");
		Analytics.getInstance().logCustomEvent("on_requirements_open", bundle);
	}

	private void trackPreOrderOpen() {
		Bundle bundle = new Bundle();
		Analytics.getInstance().logCustomEvent("on_pre_order_open", bundle);
	}
}
