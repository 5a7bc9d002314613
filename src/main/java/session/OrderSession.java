package session;

/**
 * Lock held while the main screen changes the crew type, so a booking does not start meanwhile.
 */
public class OrderSession {
    private static OrderSession instance;
    private boolean locked;

    public static synchronized OrderSession getInstance() {
        if (instance == null) {
            instance = new OrderSession();
        }
        return instance;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
