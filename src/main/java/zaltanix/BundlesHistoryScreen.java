/*
 * The two screens the bundles history can show: the list or the detail.
 */
package zaltanix;

public enum BundlesHistoryScreen {
    BUNDLES_LIST,
    BUNDLE_DETAIL
}
