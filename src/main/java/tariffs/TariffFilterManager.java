package tariffs;

/**
 * Remembers, for the running app, whether the client has searched for an address on the map
 * while picking a tariff.
 */
public class TariffFilterManager {

    private static final TariffFilterManager INSTANCE = new TariffFilterManager();

    private boolean mapSearchUsed;

    public static TariffFilterManager getInstance() {
        return INSTANCE;
    }

    public void setMapSearchUsed(boolean mapSearchUsed) {
        this.mapSearchUsed = mapSearchUsed;
    }
}
