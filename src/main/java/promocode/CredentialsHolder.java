package promocode;

/**
 * The partner id and code that a driver's link ("t=p") brought; they go with the next order. Exists
 * only after such a link was opened.
 */
public class CredentialsHolder {
    private static CredentialsHolder instance;

    private String login;
    private String password;

    private CredentialsHolder() {
    }

    public static synchronized CredentialsHolder getInstance() {
        if (instance == null) {
            instance = new CredentialsHolder();
        }
        return instance;
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
