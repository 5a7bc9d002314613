/*
 * A mutable holder with public fields and no logic. The select crew screen writes the views, sizes
 * and flags of one order panel into it before an animation runs, and the animation queues read
 * them back. All fields start as null, 0 or false, and nothing here resets them, so a value set
 * for one animation stays until it is written again.
 */
package animation;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

/**
 * The views and flags one order panel animation works on, filled by the select crew screen
 * before each animation and read by the animation queues.
 */
public class OrderAnimationHolder {
    public ViewGroup rootLayout;
    public ViewGroup contentContainer;
    public ViewGroup bottomPanel;
    public ViewGroup topContainer;
    public ViewGroup bottomContainer;
    public View overlayView;
    public View alphaAnimatedView;
    public View contactView;
    public View statusView;
    public View extraView;
    public View fadeView;
    /**
     * Holds whatever touch event the screen stores; it stays null until it is set.
     */
    public MotionEvent event;
    public OrderContentView orderContentView;
    public OrderControlView orderControlView;
    public String orderState;
    public int collapsedHeight;
    public int controlContainerHeight;
    public int topContainerHeight;
    public int bottomContainerHeight;
    public int verticalInset;
    public boolean hasOrder;
    public boolean hasRouteData;
    public boolean multiOrderMode;
    public boolean isCrewGroupEdit;
    public boolean canCreateOrder;
    public boolean isAuctionActive;
    public boolean isFollowMe;
    public boolean isTablet;
    public boolean backVisible;
    public boolean keepAuction;
    public boolean animateAuction;
    public boolean showAuction;
    public boolean fastAnimation;
    public boolean hideExtraView;
    public boolean addNormalMargin;
    public boolean useSelectionHeight;
    public boolean withoutDriverPhoto;
}
