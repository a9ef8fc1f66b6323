package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The Users Manager is responsible to manage user accounts and provide methods to:
 * - Update user account information.
 * - Retrieve user information.
 * - Retrieve user email subscriptions.
 * - Update the user email subscription states.
 */
public class UsersManager extends PendingRequestStore {

    /**
     * Not final because init() replaces it. That drops the cached user and subscription list, but
     * references obtained earlier from getInstance keep the old state.
     */
    private static UsersManager instance = new UsersManager();

    /**
     * Starts empty, so getEmailSubscriptionList returns an empty list rather than null before any
     * update. setEmailSubscriptions may replace it with any list, null included.
     */
    private List<EmailSubscription> emailSubscriptions = new ArrayList<>();
    /**
     * Null until setCurrentUser is called.
     */
    private RenrizaUser currentUser;
    private UsersResponseHandler usersApi = new UsersResponseHandler();

    private UsersManager() {
    }

    public static void init() {
        instance = new UsersManager();
    }

    public static UsersManager getInstance() {
        return instance;
    }

    /**
     * Requests the server to retrieve the currently authenticated user.
     * When the process is completed, the method getCurrentUser() can be used
     * to access the user.
     *
     * @param listener The listener to be notified of the outcome of this call.
     */
    public void retrieveCurrentUser(OnUserRetrievalFinishedListener listener) {
        String requestId = generateId();

        usersApi.fetchCurrentUser(requestId, listener);
    }

    /**
     * Updates the current user's account information by sending the user object to the
     * server.
     *
     * @param listener The listener to be notified upon completion of this call.
     */
    public void updateCurrentUser(OnUserUpdateListener listener) {
        String requestId = generateId();

        usersApi.updateCurrentUser(requestId, listener);
    }

    /**
     * Requests the server to retrieve the user's email
     * subscriptions.
     * When the process is complete, the method getEmailSubscriptionList()
     * can be used to fetch the list of email subscriptions.
     *
     * @param listener The listener to be notified of the outcome of this method call.
     */
    public void retrieveCurrentUserEmailSubscriptionList(EmailSubscriptionListListener listener) {
        String requestId = generateId();

        usersApi.fetchEmailSubscriptions(requestId, listener);
    }

    /**
     * Updates the user's email subscriptions by pushing a subscription to
     * the server.
     *
     * @param subscription The subscription to update on the server.
     * @param listener The listener to be notified of the outcome of this method call.
     */
    public void updateCurrentUserEmailSubscription(EmailSubscription subscription, EmailSubscriptionUpdateListener listener) {
        String requestId = generateId();

        usersApi.updateEmailSubscription(requestId, subscription, listener);
    }

    /**
     * Returns the cached user without contacting the server; null if none has been set.
     */
    public RenrizaUser getCurrentUser() {
        return currentUser;
    }

    void setCurrentUser(RenrizaUser user) {
        currentUser = user;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes are seen by every later
     * caller.
     */
    public List<EmailSubscription> getEmailSubscriptionList() {
        return emailSubscriptions;
    }

    void setEmailSubscriptions(List<EmailSubscription> emailSubscriptions) {
        this.emailSubscriptions = emailSubscriptions;
    }

    /**
     * The listener interface for receiving the outcome of a user retrieval request.
     *
     */
    public interface OnUserRetrievalFinishedListener extends Marker {
        public void onUserRetrievalSucceeded(RenrizaUser user);
        public void onUserRetrievalFailed(int code, ErrorResponse errorResponse);
    }

    /**
     * The listener interface for receiving the outcome of a user account update.
     *
     */
    public interface OnUserUpdateListener extends Marker {
        public void onUserUpdateSucceeded();
        public void onUserUpdateFailed(int code, ErrorResponse errorResponse);
    }

    /**
     * The listener interface for receiving the outcome of a user email subscription list retrieval.
     *
     */
    public interface EmailSubscriptionListListener extends Marker {
        public void onEmailSubscriptionListRetrievalSucceeded();
        public void onEmailSubscriptionListRetrievalFailed(int code, ErrorResponse errorResponse);
    }

    /**
     * The listener interface for receiving the outcome of a user email subscription update request.
     *
     */
    public interface EmailSubscriptionUpdateListener extends Marker {
        public void onEmailSubscriptionUpdateSucceeded();
        public void onEmailSubscriptionUpdateFailed(int code, ErrorResponse errorResponse);
    }
}
