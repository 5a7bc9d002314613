package callbacks;

/**
 * Told when the crew info panel is closed.
 */
public interface CrewInfoCallback {
    void onClose();
}
