package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Obtain an appointment.
 */
public class AppointmentResponderFragment extends RestClientResponderFragment {
	
	public static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponderFragment";
	
	private static final String	ENGAGEMENT_ID = "engagementId";
	
	private static final String MEM_APPOINTMENT_PATH = "/restws/mem/entities/appointment/";
	
	/**
	 * Exactly one of these two callbacks fires for each response received.
	 */
	public interface OnAppointmentUpdatedListener {
		/**
		 * Notification that the appointment was successfully retrieved.
		 *
		 * @param appointment Retrieved appointment object.
		 */
		void onAppointmentUpdated(Appointment appointment);
		/**
		 * Notification that an error occurred retrieving the appointment.
		 */
		void onAppointmentError();
	}
	
	/**
	 * Returns a new instance of the appointment service responder.
	 * 
	 * @param engagementId Identifier of the engagement associated to the appointment.
	 */
	public static AppointmentResponderFragment newInstance(String engagementId) {
		AppointmentResponderFragment responder = new AppointmentResponderFragment();
		
		Bundle args = new Bundle();
		args.putString(ENGAGEMENT_ID, engagementId);
		responder.setArguments(args);
		
		return responder;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called only to fail early with ClassCastException if the activity does not implement the
		// listener.
		getListener();
	}
	
	/**
	 * Returns listener that handles when the appointment is found.
	 * 
	 * @return listener Object that handles when the appointment is found.
	 */
	public OnAppointmentUpdatedListener getListener() {
		return (OnAppointmentUpdatedListener) getActivity();
	}
	
	@Override public void handleRestClientResult(int statusCode, String jsonResponse) {
		
		// A non-200 status or a null body reports onAppointmentError rather than going to the
		// generic error handler.
		if (statusCode == HttpURLConnection.HTTP_OK &&
				jsonResponse != null) {
			Gson gson = new Gson();
			Appointment appointment = gson.fromJson(jsonResponse, Appointment.class);
			getListener().onAppointmentUpdated(appointment);
		} else {
			getListener().onAppointmentError();
		}
	}
	
	@Override public void sendRequest() {
		Bundle args = getArguments();
		String engagementId = args.getString(ENGAGEMENT_ID);
		
		MemberAppData appData = MemberAppData.getInstance();
		// For example, engagement id 42 gives /restws/mem/entities/appointment/42.
		String appointmentPath = MEM_APPOINTMENT_PATH + engagementId;
		
        String userId = appData.getAccountKey();
        
        // Without an account key, no request is sent and neither callback fires.
        if (userId == null)
        	return;
        String password = appData.getDeviceToken();
        
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        
        // No parameters are sent; the engagement id travels only in the path.
        requestData(baseUrl, appointmentPath, 1, userId, password, null);
	}
}
