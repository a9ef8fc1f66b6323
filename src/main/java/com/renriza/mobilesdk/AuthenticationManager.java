/*
 * Serves as the process-wide entry point for account actions. init creates one instance, whose
 * constructor also initializes ConnectionManager, and getInstance returns null until init has run.
 * Login, logout and the connection check go through ConnectionManager, while signup, password and
 * username recovery, password change and code grant go to an AuthRequestHandler with a fresh id
 * from generateId. Methods that take a server URL set it on RestApi before sending, which also
 * changes the base URL for later requests. The current user is held here, replaced by
 * parseCurrentUser and reset on logout.
 */
package com.renriza.mobilesdk;

import com.renriza.im.ConnectionManager;
import com.renriza.im.ServerManager;

import java.util.Properties;

public class AuthenticationManager extends PendingRequestStore {

    public enum LogoutFailureReason {
        UNKNOWN,
        INVALID_REQUEST,
        TIMEOUT,
    }

    public enum LogoutReason {
        UNKNOWN,
        NORMAL,
        KICK_OUT,
        CONNECTION_LOST,
        CUSTOM1
    }

    public interface OnLoginFinishedListener extends Marker {
        public void onLoginSucceeded();
        public void onLoginFailed(int error_code);
    }

    public interface OnLogoutFinishedListener extends Marker {
        public void onLogoutSucceeded(LogoutReason reason);
        public void onLogoutFailed(LogoutFailureReason reason);
        public void onLogoutFailed();
    }

    public interface OnSignupFinishedListener extends Marker {
        public void onSignupSucceeded();
        public void onSignupFailed(int statusCode, ErrorResponse error);
    }

    public interface ForgotPasswordListener extends Marker {
        public void onInitiationSucceeded();
        public void onInitiationFailed();
    }

    public interface ForgotUsernameListener extends Marker {
        public void onInitiateForgotUsernameSucceeded();
        public void onInitiateForgotUsernameFailed();
    }

    public interface ChangePasswordListener extends Marker {
        public void onChangePasswordSucceeded();
        public void onChangePasswordFailed(int status_code, ErrorResponse error);
    }

    public interface CodeGrantListener extends Marker {
        public void onCodeGrantSucceeded(String code);
        public void onCodeGrantFailed(int status_code);
    }

    public interface ConnectionChangeListener {
        public void onConnectionLost();
    }

    public interface ReconnectionListener {
        public void onReconnectionSucceeded();
        public void onReconnectionFailed();
    }

    /**
     * Used for logout calls made without their own listener.
     */
    private OnLogoutFinishedListener logoutListener;
    private ConnectionChangeListener connectionChangeListener;
    private ReconnectionListener reconnectionListener;

    /** The system-wide instance of this class. */
    private static AuthenticationManager instance;

    /** The currently logged-in user. */
    private RenrizaUser currentUser = new RenrizaUser(null);

    private AuthRequestHandler requestHandler;

    private AuthenticationManager() {
        requestHandler = new AuthRequestHandler();
        ConnectionManager.init(); // Make sure we have a ConnectionManager instance ready.
    }

    public static void init() {
        // Later calls keep the first instance, so the ConnectionManager setup in the constructor
        // runs once through this path.
        if (instance == null) {
            instance = new AuthenticationManager();
        }
    }

    public static AuthenticationManager getInstance() {
        return instance;
    }

    public void login(String server, String username, String password, final OnLoginFinishedListener listener) {
        // With no ConnectionManager the call does nothing, and the listener is never called.
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().signIn(server, username, password, listener);
        }
    }

    public void setLogoutListener(OnLogoutFinishedListener listener) {
        logoutListener = listener;
    }
    public void setConnectionChangeListener(ConnectionChangeListener listener) { connectionChangeListener = listener; }
    public void setReconnectionListener(ReconnectionListener listener) { reconnectionListener = listener; }
    public ConnectionChangeListener getConnectionChangeListener() { return connectionChangeListener; }
    public ReconnectionListener getReconnectionListener() { return reconnectionListener; }

    public void logout() {
        logout(null);
    }
    public void logout(final OnLogoutFinishedListener listener) {
        logout(listener, LogoutReason.NORMAL);
    }
    /**
     * Reports success right after signOut returns, before the local state below is cleared. A
     * listener passed in is called instead of the stored one, never both.
     */
    public void logout(final OnLogoutFinishedListener listener, LogoutReason reason) {
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().signOut();
            if (listener != null) {
                listener.onLogoutSucceeded(reason);
            }
            else if (logoutListener != null) {
                logoutListener.onLogoutSucceeded(reason);
            }

            // Cleanup errors are printed and swallowed, so a failure in one step skips the later
            // steps but cannot undo the callback already made.
            try {
                DevicesManager.getInstance().clearAll();
                resetCurrentUser();
                FriendsManager.getInstance().clear();
                ServerManager.reset();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new user account.
     * @param serverUrl The base API URL of the server; if empty, the current one is used.
     * @param username User name.
     * @param password User password.
     * @param email Email address.
     * @param properties Optional user properties.
     * @param listener Called with the signup result.
     */
    public void signup(String serverUrl, String username, String password, String email, Properties properties, final OnSignupFinishedListener listener) {
        // A non-empty URL replaces the RestApi base URL for all later requests, not only for this
        // signup.
        if (serverUrl != null && serverUrl.length() > 0) {
            RestApi.setBaseUrl(serverUrl);
        }

        // Each request gets its own id from generateId before it is handed to the request handler.
        String requestId = generateId();
        requestHandler.signUp(requestId, username, password, email, properties, listener);
    }

    /**
     * Creates a new user account on the current server.
     * @param username User name.
     * @param password User password.
     * @param email Email address.
     * @param properties Optional user properties.
     * @param listener Called with the signup result.
     */
    public void signup(String username, String password, String email, Properties properties, final OnSignupFinishedListener listener) {
        signup(null, username, password, email, properties, listener);
    }

    /**
     * Initiates the Forgot Password workflow, switching to the given server if one is set.
     */
    public void initiateForgotPassword(String server, String username, String email, ForgotPasswordListener listener) {
        if (server != null && server.length() > 0) {
            RestApi.setBaseUrl(server);
        }

        String requestId = generateId();
        requestHandler.forgotPassword(requestId, username, email, listener);
    }

    /**
     * Initiates the Forgot Password workflow with the current server.
     */
    public void initiateForgotPassword(String username, String email, ForgotPasswordListener listener) {
        initiateForgotPassword(null, username, email, listener);
    }

    /**
     * Initiates the Forgot Username workflow, switching to the given server if one is set.
     */
    public void initiateForgotUsername(String server, String email, ForgotUsernameListener listener) {
        if (server != null && server.length() > 0) {
            RestApi.setBaseUrl(server);
        }

        String requestId = generateId();
        requestHandler.forgotUsername(requestId, email, listener);
    }

    /**
     * Initiates the Forgot Username workflow with the current server.
     */
    public void initiateForgotUsername(String email, ForgotUsernameListener listener) {
        initiateForgotUsername(null, email, listener);
    }

    /**
     * Uses the current RestApi base URL, since no overload takes a server.
     */
    public void changePassword(String oldPassword, String newPassword, final ChangePasswordListener listener) {
        String requestId = generateId();
        requestHandler.changePassword(requestId, oldPassword, newPassword, listener);
    }

    public void codeGrant(String clientId, String responseType, String redirectUri, final CodeGrantListener listener) {
        String requestId = generateId();
        requestHandler.codeGrant(requestId, clientId, responseType, redirectUri, listener);
    }

    public boolean isLoggedIn() {
        // Returns false when ConnectionManager was never set up.
        return ConnectionManager.getInstance() != null ?
                ConnectionManager.getInstance().isConnected() : false;
    }

    public RenrizaUser getCurrentUser() {
        return currentUser;
    }

    void setCurrentUser(RenrizaUser currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Properties rejects null values, so any null argument throws NullPointerException and the
     * current user stays unchanged.
     */
    public void parseCurrentUser(String userId, String password, String nickname, String fullname) {
        Properties properties = new Properties();
        properties.setProperty("username", userId);
        properties.setProperty("password", password);
        properties.setProperty("alias", nickname);
        properties.setProperty("fullName", fullname);

        RenrizaUser newUser = new RenrizaUser(properties);
        setCurrentUser(newUser);
    }

    /**
     * The user is reset to an empty RenrizaUser rather than to null.
     */
    private void resetCurrentUser(){
        currentUser = new RenrizaUser(null);
    }

}
