package com.renriza.mobilesdk;

import java.util.List;

/**
 * Results of the SchedulersManager requests. requestId is the id the caller passed in; failures
 * carry the HTTP code and the error body as text ("" when there was none).
 */
public interface SchedulersApiListener {
    void onSchedulerListReceived(String requestId, List<Scheduler> schedulers);

    void onSchedulerListLoadingFailed(String requestId, int responseCode, String reason);

    void onSchedulerReceived(String requestId, Scheduler scheduler);

    void onSchedulerLoadingFailed(String requestId, int responseCode, String reason);

    void onSchedulerAdded(String requestId, Scheduler scheduler);

    void onSchedulerAddFailed(String requestId, int responseCode, String reason);

    void onSchedulerUpdated(String requestId, Scheduler scheduler);

    void onSchedulerUpdateFailed(String requestId, int responseCode, String reason);

    void onSchedulerDeleted(String requestId);

    void onSchedulerDeleteFailed(String requestId, int responseCode, String reason);
}
