/*
 * An empty BaseFragment subclass, which OverScrollFragment extends to set an over-scroll mode.
 */
package app.fragment;

public class ScrollFragment extends BaseFragment {
}
