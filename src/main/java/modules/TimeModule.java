package modules;

import app.time.TimeManager;

/**
 * Supplies the application's TimeManager to the component.
 */
public final class TimeModule {
    public TimeManager provideTimeManager() {
        return TimeManager.getInstance();
    }
}
