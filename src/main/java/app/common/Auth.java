package app.common;

/**
 * Login state. StockData.userId holds the user id from the login request until logout or a
 * server-side close, so it is set exactly while a user is logged in.
 */
public class Auth {

    public static boolean isLoggedIn() {
        return StockData.userId != null;
    }
}
