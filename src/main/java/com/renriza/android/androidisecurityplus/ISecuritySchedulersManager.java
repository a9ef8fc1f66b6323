package com.renriza.android.androidisecurityplus;

import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Scheduler;
import com.renriza.mobilesdk.SchedulersApiListener;
import com.renriza.mobilesdk.SchedulersManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Adds the handling of a device's FEED_NOTIFICATION FILTER scheduler on top of SchedulersManager.
 * The request-id constants below are passed with each add, update or delete call.
 */
public class ISecuritySchedulersManager extends SchedulersManager {

    public final String SCHED_REQ_ID_QUERY_LIST = "SCHED_REQ_ID_QUERY_LIST";
    public final String SCHED_REQ_ID_ADD = "SCHED_REQ_ID_ADD";
    public final String SCHED_REQ_ID_UPDATE = "SCHED_REQ_ID_UPDATE";
    public final String SCHED_REQ_ID_DELETE = "SCHED_REQ_ID_DELETE";

    public ISecuritySchedulersManager (String partnerId, String locale, SchedulersApiListener listener) {

        super(partnerId, locale, listener);
    }

    /**
     * returns the most recently modified FEED_NOTIFICATION FILTER scheduler
     * @return the found scheduler, or a new inactive default scheduler if none exists
     */
    protected Scheduler getCurrentScheduler(String deviceId) {

        Scheduler curSched = null;
        List<Scheduler> schedulerList = getSchedulers(deviceId);
        if (schedulerList != null) {
            Iterator<Scheduler> itr = schedulerList.iterator();
            while (itr.hasNext()) {
                Scheduler sched = itr.next();
                if (sched.isForFunction(Scheduler.Function.FEED_NOTIFICATION) && sched.isOfType(Scheduler.Type.FILTER)) {
                    if (curSched == null) {
                        curSched = sched;
                    } else {
                        // A scheduler with no last-modified time never replaces the current pick.
                        // On equal times the one earlier in the list is kept.
                        Date date = sched.getLastModTime();
                        Date curDate = curSched.getLastModTime();
                        if (date != null && (curDate == null || date.after(curDate))) {
                            curSched = sched;
                        }
                    }
                }
            }
        }

        // The method never returns null. A default scheduler has no id, which callers use to tell
        // that it is not stored on the server yet.
        if (curSched == null) {
            curSched = new Scheduler();
            // default scheduler is set to be deactivated!
            setDefaultSchedulerValues(deviceId, curSched);
        }

        return curSched;
    }

    private void setDefaultSchedulerValues(String deviceId, Scheduler scheduler) {

        scheduler.setDeviceId(deviceId);
        scheduler.setFunction(Scheduler.Function.FEED_NOTIFICATION);
        scheduler.setType(Scheduler.Type.FILTER);
        // scheduler is inactive by default
        scheduler.setStatus(Scheduler.Status.INACTIVE);
        // Start and end are both "00:00:00", and all seven days are set.
        scheduler.setStartTime("00:00:00");
        scheduler.setEndTime("00:00:00");
        scheduler.setMondayScheduled(true);
        scheduler.setTuesdayScheduled(true);
        scheduler.setWednesdayScheduled(true);
        scheduler.setThursdayScheduled(true);
        scheduler.setFridayScheduled(true);
        scheduler.setSaturdayScheduled(true);
        scheduler.setSundayScheduled(true);
    }

    /**
     * Returns true only when an update request was sent. Returns false when the device has no
     * stored filter scheduler.
     */
    public boolean deactivateLatestScheduler(String deviceId) {
        Scheduler latestScheduler = getCurrentScheduler(deviceId);
        if (latestScheduler != null) {
            String schedulerId = latestScheduler.getId();
            /**
             * only a scheduler already stored on the server has an id and can
             * be updated
             */
            if (schedulerId != null) {
                latestScheduler.setStatus(Scheduler.Status.INACTIVE);
                updateScheduler(SCHED_REQ_ID_UPDATE, schedulerId, latestScheduler, null);
                return true;
            }
        }

        return false;
    }

    /**
     * The scheduler must not be null. Its id alone decides whether an add or an update request is
     * sent.
     */
    public void sendSchedulerOperationRequest(Scheduler scheduler) {

        String schedulerId = scheduler.getId();

        /**
         * the scheduler has no id yet, so request to add it as a new
         * scheduler to the server
         */
        if (schedulerId == null) {
            LogUtils.println("add new scheduler");
            addScheduler(SCHED_REQ_ID_ADD, scheduler, null);
        }

        /**
         * schedulerId is found so it is implied that the same scheduler is
         * being modified rather than adding a new scheduler
         */
        else {
            LogUtils.println("update scheduler, schedulerId:" + schedulerId);
            updateScheduler(SCHED_REQ_ID_UPDATE, schedulerId, scheduler, null);
        }

    }

    /**
     * cleanup all previuosly added FEED_NOTIFICATION FILTER schedulers except
     * for the given one
     */
    public void deleteAllOtherNotificationSchedulers(Scheduler currentScheduler) {
        // When the current scheduler has no id, every stored FEED_NOTIFICATION FILTER scheduler of
        // the device is deleted.
        String mCurSchedulerId = currentScheduler.getId();
        List<Scheduler> scheduleList = getSchedulers(currentScheduler.getDeviceId());
        Iterator<Scheduler> itr = scheduleList.iterator();
        while (itr.hasNext()) {
            Scheduler sched = itr.next();
            if (sched != null && sched.isForFunction(Scheduler.Function.FEED_NOTIFICATION)
                    && sched.isOfType(Scheduler.Type.FILTER)) {
                String schedulerId = sched.getId();
                // Entries without an id are not on the server, so there is nothing to delete for
                // them.
                if (schedulerId != null) {
                    if (mCurSchedulerId == null || !mCurSchedulerId.equals(schedulerId)) {
                        LogUtils.println("===== deleting scheduler with ID '+" + schedulerId + "'");
                        deleteScheduler(SCHED_REQ_ID_DELETE, schedulerId, null);
                    }
                }
            }
        }
    }

}
