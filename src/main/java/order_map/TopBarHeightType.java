package order_map;

/**
 * Fixed heights of the top bar of the menu screens.
 */
public enum TopBarHeightType {
    NORMAL,
    SMALL
}
