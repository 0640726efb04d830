/*
 * Shows a reminder for a scheduled appointment as an alert that cannot be cancelled, built from an
 * AppointmentReminder passed in the fragment arguments. newInstance stores the reminder under a
 * bundle key, and onCreateDialog reads it back and formats its start time into the message. The
 * dismiss button notifies the host activity, but only if that activity implements the polling
 * listener captured in onAttach. The start button opens StartAppointmentActivity with the
 * engagement's encrypted id.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;
import com.taldavo.android.member.util.LogUtil;

import java.text.MessageFormat;
import java.util.Date;

public class AppointmentReminderDialogFragment extends DialogFragment {
	protected final static String LOG_TAG = AppointmentReminderDialogFragment.class.getName();
	private static final String APPOINTMENT_REMINDER = "appointmentReminder";

	/**
	 * Stays null when the host activity does not implement the listener, so
	 * onAppointmentDialogDismissed checks for null before calling it.
	 */
	MemberUpdatesPollingResponderFragment.OnMemberUpdatesPollingListener listener;

	/**
	 * Use this factory rather than the constructor, since onCreateDialog reads the reminder from
	 * the arguments bundle and would fail without it.
	 */
	public static AppointmentReminderDialogFragment newInstance(AppointmentReminder appointmentReminder) {
		AppointmentReminderDialogFragment f = new AppointmentReminderDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(APPOINTMENT_REMINDER, appointmentReminder);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (MemberUpdatesPollingResponderFragment.OnMemberUpdatesPollingListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't listen for dismissals.
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AppointmentReminder appointmentReminder = getArguments().getParcelable(APPOINTMENT_REMINDER);
		// The scheduled start timestamp is used as epoch milliseconds.
		Date appointmentReminderDate = new Date(appointmentReminder.getScheduledStartTimestamp());
		String appointmentReminderString = getString(R.string.appointment_reminder);

		// MessageFormat puts the Date into the placeholder of the appointment_reminder string
		// resource.
		String message =
				MessageFormat.format(appointmentReminderString, appointmentReminderDate);
		// Both the fragment and the built dialog are made non-cancelable, so the dialog closes
		// only through one of its two buttons.
		setCancelable(false);
		CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(getActivity());
		return builder
				.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(R.string.misc_dismiss, R.style.TextAppearance_TaldaVo_Small,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								onAppointmentDialogDismissed(appointmentReminder);
							}
						})
				.setPositiveButton(R.string.appointment_reminder_button_startAppointment,
						R.style.TextAppearance_TaldaVo_Small, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								startAppointment(appointmentReminder);
							}
						}).create();
	}

	public void onAppointmentDialogDismissed(AppointmentReminder appointmentReminder) {
		if (listener != null) {
			listener.onAppointmentReminderDismissed();
		}
	}

	public void startAppointment(AppointmentReminder appointmentReminder) {
		final Identity id = appointmentReminder.getEngagementId();
		// Throws if the reminder carries no engagement id.
		LogUtil.d(LOG_TAG, "startingAppointment. id=" + id.getEncryptedId());
		Activity parentActivity = getActivity();
		// getActivity returns null once the fragment is detached, and in that case nothing is
		// started.
		if (parentActivity != null) {
			final Intent intent = StartAppointmentActivity.makeIntent(parentActivity, id.getEncryptedId(), false);
			startActivity(intent);
		}
	}

}
