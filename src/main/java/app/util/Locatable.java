/*
 * Marks objects that may carry coordinates, with hasLocation saying whether they do.
 */
package app.util;

public interface Locatable
{
    boolean hasLocation();

    double getLatitude();

    double getLongitude();

}
