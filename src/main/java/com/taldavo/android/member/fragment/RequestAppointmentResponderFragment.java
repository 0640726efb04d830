/*
 * Books a self-scheduled appointment for the member or a dependent, and tells the host activity
 * when the server confirms it. newInstance packs the practice, provider, dependent, phone,
 * reminder lead time and by-provider flag into the arguments, and formats the time as a string at
 * once. sendRequest turns these into post fields of encrypted ids and plain values, sent with the
 * member's account key and device token. A 201 reaches OnRequestAppointmentListener. Every other
 * code goes to the overridden error handler, which prefers a scheduling message from the body over
 * the base handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.requestAppointment.RequestAppointmentError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * REST Responder Fragment for the request appointment service.
 */
public class RequestAppointmentResponderFragment extends RestClientResponderFragment {

	/** Tag used for logging. */
	public static final String TAG = RequestAppointmentResponderFragment.class.getSimpleName();

	private static final String REQUEST_APPOINTMENT_PATH = "/restws/mem/entities/selfSchedule/createAppointment";

	/**
	 * Produces the date and 24-hour time joined by a literal T, then a +HHmm zone offset.
	 * Locale.US fixes the format symbols so the output does not change with the device language.
	 */
	private static final DateFormat APPOINTMENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
			Locale.US);

	private static final String DEPENDENT = "dependent";

	private static final String APPOINTMENT_DATE = "appointmentDate";

	private static final String APPOINTMENT_TYPE = "appointmentType";

	private static final String APPOINTMENT_TYPE_PROVIDER = "PROVIDER";

	private static final String PHONE_NUMBER = "phoneNumber";

	private static final String MINUTES_BEFORE_REMINDER = "minutesBeforeReminder";

	private static final String PRACTICE = "practice";

	private static final String PROVIDER = "provider";

	private static final String PROVIDER_ID = "providerId";

	private static final String PRACTICE_ID = "practiceId";

	private static final String DEPENDENT_ID = "dependentId";
	
	private static final String BY_PROVIDER = "byProvider";

	/**
	 * Communication channel for {@link RequestAppointmentResponderFragment}.
	 */
	public interface OnRequestAppointmentListener {
		/**
		 * Called when the request appointment request completes.
		 */
		void onAppointmentRequestComplete();
	}

	/**
	 * Creates a new {@link RequestAppointmentResponderFragment}.
	 * 
	 * @param chosenPractice
	 *            the chosen practice.
	 * @param chosenProvider
	 *            the chosen provider (optional).
	 * @param dependent
	 *            the dependent (optional).
	 * @param primaryPhoneNumber
	 *            the primary phone number to use.
	 * @param chosenAppointmentTime
	 *            the chosen date/time.
	 * @param minutesBeforeReminder
	 *            the number of minutes before an appointment reminder is sent.
	 * @param byProvider
	 *           whether this request was started through a "by provider" flow 
	 * @return a new {@link RequestAppointmentResponderFragment}.
	 */
	public static RequestAppointmentResponderFragment newInstance(Practice chosenPractice, 
			Provider chosenProvider, Dependent dependent, String primaryPhoneNumber, 
			Calendar chosenAppointmentTime, final int minutesBeforeReminder, boolean byProvider) {

		final RequestAppointmentResponderFragment fragment = new RequestAppointmentResponderFragment();

		final Bundle args = new Bundle();
		args.putParcelable(PRACTICE, chosenPractice);
		// The provider is stored even when it is null. sendRequest then reads it back as null and
		// leaves out providerId.
		args.putParcelable(PROVIDER, chosenProvider);
		// A missing dependent leaves the key absent, which getParcelable also reads as null, so no
		// dependentId is posted.
		if (dependent != null) {
			args.putParcelable(DEPENDENT, dependent);
		}
		args.putString(PHONE_NUMBER, primaryPhoneNumber);
		// Only the Calendar's instant is kept and its own time zone is dropped, so the string uses
		// the formatter's default zone. For example, a 9:00 slot in a zone three hours ahead of a
		// UTC device formats as 06:00:00+0000.
		args.putString(APPOINTMENT_DATE, APPOINTMENT_DATE_FORMAT.format(chosenAppointmentTime.getTime()));
		args.putInt(MINUTES_BEFORE_REMINDER, minutesBeforeReminder);
		args.putBoolean(BY_PROVIDER, byProvider);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListener();
	}

	/**
	 * @return the {@link OnRequestAppointmentListener} set on the activity contianing this fragment.
	 */
	public OnRequestAppointmentListener getListener() {
		return (OnRequestAppointmentListener) getActivity();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleRestClientResult(int requestCode, String result) {
		// Only 201 counts as success, and the body is not read. Any other code, including 200,
		// goes to the error handler below.
		if (requestCode == 201) {
			getListener().onAppointmentRequestComplete();
		} else {
			handleRestClientError(requestCode, result);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleRestClientError(final int requestCode, final String result) {
		Gson gson = new Gson();
		RequestAppointmentError error = null;
		// A body that is not valid JSON throws JsonParseException, and a null or empty body makes
		// Gson return null. Both cases end in the base handling.
		try {
			error = gson.fromJson(result, RequestAppointmentError.class);
		} catch (JsonParseException e) {
			error = null;
		}
		// A parsed error without a scheduling message also falls back. Only a body carrying that
		// message produces the custom dialog with the general error title.
		if(error != null && error.getSchedError() != null) {
			String title = getString(R.string.error_general_title);
			showCustomErrorDialog(getActivity(), title, error.getSchedError());
		} else {
			super.handleRestClientError(requestCode, result);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendRequest() {
		final MemberAppData memberData = MemberAppData.getInstance();
		final String login = memberData.getAccountKey();
		final String pass = memberData.getDeviceToken();

		final Bundle args = getArguments();
		Practice practice = args.getParcelable(PRACTICE);
		Provider provider = args.getParcelable(PROVIDER);
		Dependent dependent = args.getParcelable(DEPENDENT);
		final String primaryPhone = args.getString(PHONE_NUMBER);
		final String date = args.getString(APPOINTMENT_DATE);
		final int minutesBeforeReminder = args.getInt(MINUTES_BEFORE_REMINDER);
		// A missing flag defaults to false, which leaves appointmentType out of the request.
		final boolean byProvider = args.getBoolean(BY_PROVIDER, false);

		final Bundle postData = new Bundle();

		if (practice != null) {
			// Each id is sent as the encrypted form taken from the entity's id object.
			postData.putString(PRACTICE_ID, practice.getId().getEncryptedId());
		}
		if (provider != null) {
			postData.putString(PROVIDER_ID, provider.getId().getEncryptedId());
		}
		if (dependent != null) {
			postData.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
		}
		postData.putString(APPOINTMENT_DATE, date);
		postData.putString(PHONE_NUMBER, primaryPhone);
		// The reminder lead time is always posted, and a value of 0 is sent as 0.
		postData.putInt(MINUTES_BEFORE_REMINDER, minutesBeforeReminder);
		
		if(byProvider) {
			postData.putString(APPOINTMENT_TYPE, APPOINTMENT_TYPE_PROVIDER);
		}

		requestData(Utils.getOnlineCareBaseUrl(getActivity()), REQUEST_APPOINTMENT_PATH, 2, login, pass, postData);
	}
}
