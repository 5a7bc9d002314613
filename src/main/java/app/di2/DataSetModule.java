package app.di2;

import app.location.nearby.LocationState;

/**
 * Supplies the application's LocationState to the component.
 */
public final class DataSetModule {
    public LocationState provideLocationState() {
        return LocationState.getInstance();
    }
}
