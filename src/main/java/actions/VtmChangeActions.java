package actions;

/**
 * What is done when the user confirms the change of the taxi company (DialogsActivity.showVtmChangeDialog).
 */
public interface VtmChangeActions {
    void apply();
}
