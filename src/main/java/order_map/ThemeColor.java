/*
 * Named colour roles: accents, dark transparent, white and clear.
 */
package order_map;

public enum ThemeColor {


    ACCENT,
    DARK_TRANSPARENT,
    SECONDARY_ACCENT,
    WHITE,
    CLEAR
}
