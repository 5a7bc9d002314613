/*
 * Abstract point exposing a title, a subtitle and settable latitude and longitude, combining
 * Locatable and Titled.
 */
package app.address2;

import app.util.Locatable;
import app.util.Titled;

public abstract class BasePoint implements Locatable, Titled {

    @Override
    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);

}
