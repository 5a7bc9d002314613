package modules;

import app.requirements.RequirementsManager;

/**
 * Supplies the application's RequirementsManager to the component.
 */
public final class RequirementsModule {
    public RequirementsManager provideRequirementsManager() {
        return RequirementsManager.getInstance();
    }
}
