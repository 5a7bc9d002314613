package promocode;

import app.address2.AddressBeforeCreating;

/**
 * What a partner's map link brought: the partner id and code, the two addresses and the crew group
 * (gid); it goes with the next order. Exists only after such a link was opened.
 */
public class SessionHolder {
    private static SessionHolder instance;

    private String token;
    private String phone;
    private AddressBeforeCreating primary;
    private AddressBeforeCreating secondary;
    private long limit;

    private SessionHolder() {
    }

    public static synchronized SessionHolder getInstance() {
        if (instance == null) {
            instance = new SessionHolder();
        }
        return instance;
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public AddressBeforeCreating getPrimary() {
        return primary;
    }

    public void setPrimary(AddressBeforeCreating primary) {
        this.primary = primary;
    }

    public AddressBeforeCreating getSecondary() {
        return secondary;
    }

    public void setSecondary(AddressBeforeCreating secondary) {
        this.secondary = secondary;
    }

    // The crew group id.
    public long getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
