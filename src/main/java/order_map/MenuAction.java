package order_map;

/**
 * Action the main menu asks the screen for.
 */
public enum MenuAction {
    SHOW_STOPS_LIST
}
