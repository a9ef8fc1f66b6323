/*
 * Shows a dialog for editing a Scheduler, either as "always" or as a start/stop time window on
 * chosen weekdays. The constructor inflates and wires the views; show() first copies the
 * scheduler's current values into them, then opens the dialog. Edits stay in SchedulerStruct and
 * the ScheduleDay entries until OK is pressed. onSaveClickListener then writes them into the same
 * Scheduler object, checks it and hands it to the listener. Times are held as colon-separated
 * strings, read back by parseTime and shown by getTimeText in 12- or 24-hour form.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renriza.android.view.CustomTimePickerDialog;
import com.renriza.android.view.TwoLineSettingsItem;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Scheduler;
import com.renriza.util.AlertDialogManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SchedulerCfgDialog {
	
	private Context mContext;
	private AlertDialog dialog;
	private View view;
	/**
	 * The very object passed in is edited by the save handler and later given to the listener; no
	 * copy is made.
	 */
	private Scheduler mCurrScheduler;
	/**
	 * Read once, from the context's settings, in the constructor; it drives both the shown text
	 * and the picker dialogs.
	 */
	private boolean is24hours;
	private OnScheduleConfigFinishedListener mListener;
	
	/**
	 * Holds the widgets plus the pending start/stop strings; the save handler reads its values,
	 * not the Scheduler.
	 */
	private SchedulerStruct schedulerStruct = new SchedulerStruct();

	/**
	 * Views are built here, but no scheduler data is loaded until show().
	 */
	public SchedulerCfgDialog(Context context, Scheduler currentScheduler,
			OnScheduleConfigFinishedListener listener) {
		mContext = context;
		mCurrScheduler = currentScheduler;
		mListener = listener;
		is24hours = DateFormat.is24HourFormat(context);
		initView();
	}

	@SuppressLint("InflateParams")
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Calendar cal = Calendar.getInstance();
		// The first day of week comes from the default locale, so the weekday row order follows
		// it: Sunday-first layout for Sunday, Monday-first for any other day.
		if (cal.getFirstDayOfWeek() == Calendar.SUNDAY) {
			view = inflater.inflate(R.layout.scheduler_sunday_first, null);
		} else {
			view = inflater.inflate(R.layout.scheduler_monday_first, null);
		}
		schedulerStruct.schedulerSettingsLayout = (LinearLayout) view
				.findViewById(R.id.schedulerSettingsLayout);
		schedulerStruct.alwaysBtn = (CompoundButton) view
				.findViewById(R.id.alwaysBtn);
		// The two buttons act as a pair. Checking one makes showSchedulerLayout set the other
		// opposite, and setChecked only fires a listener when the state changes, so the calls stop
		// after one round.
		schedulerStruct.alwaysBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						showSchedulerLayout(isChecked ? false : true);
					}
				});
		schedulerStruct.setTimesBtn = (CompoundButton) view
				.findViewById(R.id.setTimesBtn);
		schedulerStruct.setTimesBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						showSchedulerLayout(isChecked);
					}
				});
		schedulerStruct.startTime = (TwoLineSettingsItem) view
				.findViewById(R.id.startTimeLayout);
		schedulerStruct.startTime.setTitleText(R.string.start_time);
		schedulerStruct.startTime.setOnClickListener(onStartTimeClickListener);
		schedulerStruct.stopTime = (TwoLineSettingsItem) view
				.findViewById(R.id.stopTimeLayout);
		schedulerStruct.stopTime.setTitleText(R.string.stop_time);
		schedulerStruct.stopTime.setOnClickListener(onStopTimeClickListener);
		// All seven keys must be present, because loadData and the save handler call get on each
		// and use the result directly. Every day starts disabled.
		schedulerStruct.weekdays.put(Weekday.SUNDAY, new ScheduleDay(
				(TextView) view.findViewById(R.id.sunday), false));
		schedulerStruct.weekdays.put(Weekday.MONDAY, new ScheduleDay(
				(TextView) view.findViewById(R.id.monday), false));
		schedulerStruct.weekdays.put(Weekday.TUESDAY, new ScheduleDay(
				(TextView) view.findViewById(R.id.tuesday), false));
		schedulerStruct.weekdays.put(Weekday.WEDNESDAY, new ScheduleDay(
				(TextView) view.findViewById(R.id.wednesday), false));
		schedulerStruct.weekdays.put(Weekday.THURSDAY, new ScheduleDay(
				(TextView) view.findViewById(R.id.thursday), false));
		schedulerStruct.weekdays.put(Weekday.FRIDAY, new ScheduleDay(
				(TextView) view.findViewById(R.id.friday), false));
		schedulerStruct.weekdays.put(Weekday.SATURDAY, new ScheduleDay(
				(TextView) view.findViewById(R.id.saturday), false));
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The positive button gets no handler here; show() attaches the real one after the dialog
		// is shown.
		builder.setTitle(R.string.notification_schedule).setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, null);
		dialog = builder.create();
	}

	/**
	 * Any status other than ACTIVE, null included, opens in "always" mode. The start time is set
	 * before the stop time so the stop label's next-day check compares against the new start
	 * value.
	 */
	private void loadData() {
		if (Scheduler.Status.ACTIVE.equals(mCurrScheduler.getStatus())) {
			showSchedulerLayout(true);
		} else {
			showSchedulerLayout(false);
		}
		setDayScheduled(
				schedulerStruct.weekdays.get(Weekday.SUNDAY),
				mCurrScheduler.isSundayScheduled());
		setDayScheduled(
				schedulerStruct.weekdays.get(Weekday.MONDAY),
				mCurrScheduler.isMondayScheduled());
		setDayScheduled(
				schedulerStruct.weekdays.get(Weekday.TUESDAY),
				mCurrScheduler.isTuesdayScheduled());
		setDayScheduled(
				schedulerStruct.weekdays.get(Weekday.WEDNESDAY),
				mCurrScheduler.isWednesdayScheduled());
		setDayScheduled(
				schedulerStruct.weekdays.get(Weekday.THURSDAY),
				mCurrScheduler.isThursdayScheduled());
		setDayScheduled(
				schedulerStruct.weekdays.get(Weekday.FRIDAY),
				mCurrScheduler.isFridayScheduled());
		setDayScheduled(
				schedulerStruct.weekdays.get(Weekday.SATURDAY),
				mCurrScheduler.isSaturdayScheduled());
		schedulerStruct.setStartTimeValue(mCurrScheduler.getStartTime());
		schedulerStruct.setStopTimeValue(mCurrScheduler.getEndTime());
	}

	/**
	 * getButton only returns the button once the dialog is shown, hence the order. Replacing the
	 * button's click handler means OK no longer closes the dialog by itself; dismiss() is left to
	 * the caller.
	 */
	public void show() {
		loadData();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				onSaveClickListener);
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * True shows the day and time panel with "set times" checked; false checks "always" and
	 * removes the panel from the layout with GONE.
	 */
	private void showSchedulerLayout(boolean isShow) {
		if (isShow) {
			schedulerStruct.alwaysBtn.setChecked(false);
			schedulerStruct.setTimesBtn.setChecked(true);
			schedulerStruct.schedulerSettingsLayout.setVisibility(View.VISIBLE);
		} else {
			schedulerStruct.alwaysBtn.setChecked(true);
			schedulerStruct.setTimesBtn.setChecked(false);
			schedulerStruct.schedulerSettingsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * isEnabled is what the save handler reads; the colours only show it: black on background_blue
	 * when enabled, dark_blue on white when not.
	 */
	private void setDayScheduled(ScheduleDay day, boolean isEnabled) {
		day.isEnabled = isEnabled;
		if (day.isEnabled) {
			day.textView.setTextColor(mContext.getResources().getColor(
					android.R.color.black));
			day.textView.setBackgroundColor(mContext.getResources().getColor(
					R.color.background_blue));
		} else {
			day.textView.setTextColor(mContext.getResources().getColor(
					R.color.dark_blue));
			day.textView.setBackgroundColor(mContext.getResources().getColor(
					android.R.color.white));
		}
	}

	/**
	 * "07:45:00" gives {7, 45, 0} and "07:45" gives {7, 45}. A single part, four or more parts, a
	 * non-number or null all give null. Ranges of hour and minute are not checked.
	 */
	private int[] parseTime(String time) {
		try {
			if (time != null) {
				String[] timeSplit = time.split(":");
				if (timeSplit != null && timeSplit.length >= 2
						&& timeSplit.length <= 3) {
					int[] values = new int[timeSplit.length];
					for (int i = 0; i < timeSplit.length; i++) {
						values[i] = Integer.parseInt(timeSplit[i]);
					}
					return values;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Sets the hour and minute on the current date and formats them. For 13 and 5 the result is
	 * "13:05" in 24-hour mode, or "01:05" plus the locale's PM marker otherwise. It returns null
	 * if formatting throws.
	 */
	private String getTimeText(int hour, int minute) {
		String s = null;
		try {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			SimpleDateFormat sf;
			if (is24hours) {
				sf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			} else {
				sf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
			}
			s = sf.format(cal.getTime());
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * A time window is accepted only if at least one weekday is enabled.
	 */
	private boolean isSchedulerValid(Scheduler scheduler) {
		return scheduler != null
				&& (scheduler.isMondayScheduled()
						|| scheduler.isTuesdayScheduled()
						|| scheduler.isWednesdayScheduled()
						|| scheduler.isThursdayScheduled()
						|| scheduler.isFridayScheduled()
						|| scheduler.isSaturdayScheduled() || scheduler
							.isSundayScheduled());
	}

	/**
	 * Every one of the seven days must be enabled and the duration must be at least 86400 seconds,
	 * one full day, for the window to count as always on.
	 */
	private boolean isSchedulerEquavalentToAlways(Scheduler scheduler) {
		LogUtils.println("===== duration seconds: "
				+ scheduler.getDurationSeconds());
		return scheduler != null && scheduler.isMondayScheduled()
				&& scheduler.isTuesdayScheduled()
				&& scheduler.isWednesdayScheduled()
				&& scheduler.isThursdayScheduled()
				&& scheduler.isFridayScheduled()
				&& scheduler.isSaturdayScheduled() && scheduler.isSundayScheduled() && scheduler.getDurationSeconds() >= 24 * 60 * 60;
	}

	private class SchedulerStruct {

		LinearLayout schedulerSettingsLayout;
		CompoundButton alwaysBtn, setTimesBtn;
		TwoLineSettingsItem startTime, stopTime;
		String startTimeValue, stopTimeValue;
		Map<Weekday, ScheduleDay> weekdays = new HashMap<Weekday, ScheduleDay>();

		/**
		 * Expects a string that parseTime can read, since it indexes the result at once. It also
		 * refreshes the stop label, whose next-day prefix depends on the start.
		 */
		void setStartTimeValue(String startTime) {
			startTimeValue = startTime;
			int[] startArr = parseTime(startTimeValue);
			this.startTime.setValueText(getTimeText(startArr[0],
					startArr[1]));
			updateNextDayText();
		}

		void setStopTimeValue(String stopTime) {
			stopTimeValue = stopTime;
			updateNextDayText();
		}

		/**
		 * Compares hour, then minute; seconds are ignored. Start 22:00 and stop 06:00 gives true,
		 * since 22 < 6 and the equal-hour test both fail. Start 08:00 and stop 08:00 also gives
		 * true. A missing or unparsable time on either side gives false.
		 */
		private boolean isStopTimeNextDay(int[] stopTime) {
			boolean isNextDay = true;
			int[] startTime = parseTime(startTimeValue);
			if (startTime == null || stopTime == null
					|| startTime[0] < stopTime[0]
					|| (startTime[0] == stopTime[0] && startTime[1] < stopTime[1])) {
				isNextDay = false;
			}
			return isNextDay;
		}

		/**
		 * Does nothing when the stop value cannot be parsed, leaving the old label text in place.
		 */
		private void updateNextDayText() {
			int[] stopTime = parseTime(stopTimeValue);
			if (stopTime != null) {
				String txt = getTimeText(stopTime[0], stopTime[1]);
				if (isStopTimeNextDay(stopTime)) {
					txt = mContext.getString(R.string.next_day) + " " + txt;
				}
				schedulerStruct.stopTime.setValueText(txt);
			}
		}
	}

	/**
	 * Pairs a weekday's TextView with its pending on/off state; clicking the view toggles it
	 * through the listener set here.
	 */
	private class ScheduleDay {
		boolean isEnabled;
		TextView textView;

		ScheduleDay(TextView textView, boolean isEnabled) {
			this.textView = textView;
			this.isEnabled = isEnabled;
			this.textView
					.setOnClickListener(new OnWeekdaySelectionChangedListener(
							this));
		}
	}

	/**
	 * Used only as map keys, so the declared order has no effect on the layout.
	 */
	enum Weekday {
		MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
	}

	private class OnWeekdaySelectionChangedListener implements View.OnClickListener {

		private final ScheduleDay scheduleDay;

		OnWeekdaySelectionChangedListener(ScheduleDay day) {
			scheduleDay = day;
		}

		@Override
		public void onClick(View v) {
			setDayScheduled(scheduleDay, !scheduleDay.isEnabled);
		}
	}

	/**
	 * Implements both picker callbacks so one object can serve the platform TimePickerDialog or
	 * CustomTimePickerDialog. Either path stores the time as zero-padded hours and minutes with
	 * seconds fixed at 00; 9 and 5 become "09:05:00".
	 */
	private class OnStartTimeSetListener implements
			TimePickerDialog.OnTimeSetListener,
			CustomTimePickerDialog.OnTimeSetListener {
		@Override
		public void onTimeSet(int hourOfDay, int minuteOfHour) {
			setStartTime(hourOfDay, minuteOfHour);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			setStartTime(hourOfDay, minute);
		}

		private void setStartTime(int hourOfDay, int minute) {
			String startTime = String.format("%02d", hourOfDay) + ":"
					+ String.format("%02d", minute) + ":00";
			schedulerStruct.setStartTimeValue(startTime);
		}
	}

	/**
	 * Same as the start listener, but it updates only the stop value and its next-day label.
	 */
	private class OnStopTimeSetListener implements
			TimePickerDialog.OnTimeSetListener,
			CustomTimePickerDialog.OnTimeSetListener {
		@Override
		public void onTimeSet(int hourOfDay, int minuteOfHour) {
			setStopTime(hourOfDay, minuteOfHour);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			setStopTime(hourOfDay, minute);
		}

		private void setStopTime(int hourOfDay, int minute) {
			String stopTime = String.format("%02d", hourOfDay) + ":"
					+ String.format("%02d", minute) + ":00";
			schedulerStruct.setStopTimeValue(stopTime);
		}
	}
	
	/**
	 * In "always" mode only the status becomes INACTIVE; times and days stay as they were. In "set
	 * times" mode everything is copied in before validation. So when the check fails, or the user
	 * cancels the always-on prompt, the Scheduler already holds the edits even though the listener
	 * is not called.
	 */
	private View.OnClickListener onSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (schedulerStruct.alwaysBtn.isChecked()) {
				mCurrScheduler.setStatus(Scheduler.Status.INACTIVE);
			} else if (schedulerStruct.setTimesBtn.isChecked()) {
				mCurrScheduler.setStatus(Scheduler.Status.ACTIVE);
				mCurrScheduler.setStartTime(schedulerStruct.startTimeValue);
				mCurrScheduler.setEndTime(schedulerStruct.stopTimeValue);
				mCurrScheduler.setSundayScheduled(schedulerStruct.weekdays.get(
						Weekday.SUNDAY).isEnabled);
				mCurrScheduler.setMondayScheduled(schedulerStruct.weekdays.get(
						Weekday.MONDAY).isEnabled);
				mCurrScheduler.setTuesdayScheduled(schedulerStruct.weekdays
						.get(Weekday.TUESDAY).isEnabled);
				mCurrScheduler.setWednesdayScheduled(schedulerStruct.weekdays
						.get(Weekday.WEDNESDAY).isEnabled);
				mCurrScheduler.setThursdayScheduled(schedulerStruct.weekdays
						.get(Weekday.THURSDAY).isEnabled);
				mCurrScheduler.setFridayScheduled(schedulerStruct.weekdays.get(
						Weekday.FRIDAY).isEnabled);
				mCurrScheduler.setSaturdayScheduled(schedulerStruct.weekdays
						.get(Weekday.SATURDAY).isEnabled);
				// Returning here keeps the dialog open so the user can enable a day and save
				// again.
				if (!isSchedulerValid(mCurrScheduler)) {
					String title = mContext
							.getString(R.string.NotificationScheduleSettingsInvalidAlertTitle);
					String message = mContext
							.getString(R.string.NotificationScheduleSettingsInvalidAlertMessage);
					AlertDialogManager.alert(mContext, title, message,
							android.R.string.ok, null);
					return;
				} else if (isSchedulerEquavalentToAlways(mCurrScheduler)) {
					String title = mContext
							.getString(R.string.NotificationScheduleSettingsEqualAlwaysOnAlertTitle);
					String message = String
							.format(mContext
									.getString(R.string.NotificationScheduleSettingsEqualAlwaysOnAlertMessage),
									mContext.getString(R.string.always));
					AlertDialogManager.alert(mContext, title, message,
							R.string.cancel_button_title, null,
							R.string.ok_button_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									mCurrScheduler.setStatus(Scheduler.Status.INACTIVE);
									mListener.onScheduleConfigFinished(mCurrScheduler);
								}
							});
					return;
				}
			}
			// Also reached when neither mode button is checked, in which case the scheduler is
			// passed on unchanged.
			mListener.onScheduleConfigFinished(mCurrScheduler);
		}
	};

	/**
	 * Opens the picker at the current start time, so startTimeValue must be readable by parseTime.
	 * The platform TimePickerDialog is used below Honeycomb and CustomTimePickerDialog from
	 * Honeycomb on.
	 */
	private View.OnClickListener onStartTimeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int[] startTime = parseTime(schedulerStruct.startTimeValue);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				new TimePickerDialog(mContext, new OnStartTimeSetListener(),
						startTime[0], startTime[1], is24hours).show();
			} else {
				new CustomTimePickerDialog(mContext,
						new OnStartTimeSetListener(), startTime[0],
						startTime[1], is24hours).show();
			}
		}
	};

	/**
	 * Mirrors the start-time handler, seeded from stopTimeValue and reporting to
	 * OnStopTimeSetListener.
	 */
	private View.OnClickListener onStopTimeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int[] stopTime = parseTime(schedulerStruct.stopTimeValue);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				new TimePickerDialog(mContext, new OnStopTimeSetListener(),
						stopTime[0], stopTime[1], is24hours).show();
			} else {
				new CustomTimePickerDialog(mContext,
						new OnStopTimeSetListener(), stopTime[0], stopTime[1],
						is24hours).show();
			}
		}
	};
	
	/**
	 * Receives the same Scheduler instance that was passed to the constructor, now edited.
	 */
	public interface OnScheduleConfigFinishedListener {
		void onScheduleConfigFinished(Scheduler scheduler);
	}

}
