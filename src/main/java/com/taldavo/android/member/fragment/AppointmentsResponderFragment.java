package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointments.Appointments;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

/**
 * The Class AppointmentsResponderFragment.
 */
public class AppointmentsResponderFragment extends
		RestClientResponderFragment {

	/** The Constant APPOINTMENTS_RESPONDER_TAG. */
	public static final String APPOINTMENTS_RESPONDER_TAG = "AppointmentsResponderFragment";

	/** The Constant MEM_APPOINTMENTS_PATH. */
	private static final String MEM_APPOINTMENTS_PATH = "/restws/mem/entities/appointments/";

	/**
	 * The listener interface for receiving OnAppointmentsUpdated events. The
	 * class that is interested in processing a OnAppointmentsUpdated event
	 * implements this interface, and the object created with that class is
	 * registered with a component using the component's method. When the
	 * OnAppointmentsUpdated event occurs, that object's appropriate method is
	 * invoked.
	 * 
	 */
	public interface OnAppointmentsUpdatedListener {

		/**
		 * On appointments updated.
		 * 
		 * @param appointments
		 *            the appointments
		 */
		void onAppointmentsUpdated(Appointments appointments);
	}

	/**
	 * Instantiates a new appointments responder fragment.
	 */
	public AppointmentsResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @return the appointments responder fragment
	 */
	public static AppointmentsResponderFragment newInstance() {
		// The fragment carries no arguments, so a new instance is all that is needed.
		AppointmentsResponderFragment fragment = new AppointmentsResponderFragment();
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #cacheResult(java.lang.Integer)
	 */
	@Override
	public boolean cacheResult(Integer httpStatus) {
		// -- Only successful responses are cached
		return httpStatus != null && httpStatus.equals(HttpStatus.SC_OK);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The super call runs first. The getListener() call below then makes a host activity that
		// lacks the listener fail here with ClassCastException, not later when a response arrives.
		super.onActivityCreated(savedInstanceState);

		// Make sure the parent activity has implemented the callback interface
		// for this fragment
		getListener();
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public OnAppointmentsUpdatedListener getListener() {
		// The cast throws ClassCastException if the activity does not implement the interface. If
		// no activity is attached, getActivity() is null and so is the listener.
		return (OnAppointmentsUpdatedListener) getActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #handleRestClientResult(int, java.lang.String)
	 */
	@Override
	public void handleRestClientResult(int httpStatus, String result) {
		// Any other status, or a 200 with no body, goes to handleRestClientError and the listener
		// is not called.
		if (httpStatus == HttpStatus.SC_OK && result != null) {
			Gson gson = new Gson();
			Appointments appointments = gson
					.fromJson(result, Appointments.class);

			// -- Update the timestamp for the updated content
			MemberAppData memAppData = MemberAppData.getInstance();
			// The timestamp is stored before the listener is notified, so the listener already
			// sees the updated MemberAppData.
			memAppData.setAppointmentsTimestamp(appointments.getTimestamp());

			getListener().onAppointmentsUpdated(appointments);
		} else {
			handleRestClientError(httpStatus, result);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #sendRequest()
	 */
	@Override
	public void sendRequest() {

		MemberAppData memberAppData = MemberAppData.getInstance();
		String username = memberAppData.getAccountKey();
		// Without an account key no request is sent and no callback ever fires.
		if (username != null) {
			String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
			String password = memberAppData.getDeviceToken();

			// -- The REST path for this request
			String path = MEM_APPOINTMENTS_PATH;

			// The request carries no extra parameters.
			Bundle params = null;

			requestData(baseUrl, path, 1, username,
					password, params);
		}
	}

}
