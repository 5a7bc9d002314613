package modules;

import app.crew.CrewManager;

/**
 * Supplies the application's CrewManager to the component.
 */
public final class CrewManagerModule {
    public CrewManager provideCrewManager() {
        return CrewManager.getInstance();
    }
}
