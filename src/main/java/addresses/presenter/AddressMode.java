/*
 * Four screen modes that FavoritePresenter exposes through returnMode and setMode.
 */
package addresses.presenter;

public enum AddressMode {

    ADDRESSES_LIST, SEARCH_MANUAL, SEARCH_ON_MAP, EDIT_ADDRESS

}
