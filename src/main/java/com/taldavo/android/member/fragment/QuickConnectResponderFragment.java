package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Asks the server for the next available provider for a state and provider type, and reports the
 * outcome to the hosting activity.
 */
public class QuickConnectResponderFragment extends RestClientResponderFragment {

	private static final String STATE = "state"; //$NON-NLS-1$
	private static final String PROV_TYPE = "provType"; //$NON-NLS-1$
	private static final String DISPLAY_NAME = "displayName"; //$NON-NLS-1$
	private static final String FILTER = "filter"; //$NON-NLS-1$
	
	private static final String QUICK_CONNECT_PROVIDER_PATH = "/restws/mem/entities/providers/nextAvailable/"; //$NON-NLS-1$

	/**
	 * Instantiates a new QuickConnectResponderFragment.
	 */
	public static QuickConnectResponderFragment newInstance(String state, String provType, String displayName, boolean includeServerDetails) {
		// The arguments Bundle keeps state, provType and displayName across fragment recreation.
		// sendRequest and the no-provider callback read them from there.
		final QuickConnectResponderFragment fragment = new QuickConnectResponderFragment();
		Bundle b = new Bundle();
		b.putString(STATE, state);
		b.putString(PROV_TYPE, provType);
		b.putString(DISPLAY_NAME, displayName);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast here makes a host that does not implement the listener fail as soon as the
		// activity is created, rather than when a result arrives.
		getListener();
	}
	
	/**
	 * Gets the listener, which is the hosting activity.
	 */
	public OnQuickConnectConnectionUpdatedListener getListener() {
		return (OnQuickConnectConnectionUpdatedListener) getActivity();
	}

	/* (non-Javadoc)
	 * @see com.taldavo.android.member.fragment.RestClientResponderFragment#handleRestClientResult(int, java.lang.String)
	 */
	@Override
	public void handleRestClientResult(int statusCode, String result) {
		// A 200 with a body is parsed as one Provider. A 204 with no body means no provider is
		// available. Any other pairing, including a 200 with a null body, goes to
		// handleRestClientError.
		if (statusCode == HttpURLConnection.HTTP_OK && result != null) {
			// We got a provider, pass it back up
			Gson gson = new Gson();
			final Provider provider = gson.fromJson(result, Provider.class);
			getListener().onQuickConnectConnectionUpdated(provider);
		} else if (statusCode == HttpURLConnection.HTTP_NO_CONTENT && result == null) {
			// we got no providers, let the implementing class deal with it
			getListener().onQuickConnectNoProvidersFound(getArguments().getString(DISPLAY_NAME));
		} else {
			// attempt to handle some errors (may be unexpected)
			handleRestClientError(statusCode, result);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.taldavo.android.member.fragment.RestClientResponderFragment#sendRequest()
	 */
	@Override
	public void sendRequest() {
		
		// obtain the state and prov type from the parms
		Bundle arguments = getArguments();
		String state = arguments.getString(STATE);
		String provType = arguments.getString(PROV_TYPE);
		
		// pull the remaining params from the member app data
		MemberAppData memberAppData = MemberAppData.getInstance();
		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
		// The account key and device token are sent as the request's user and password.
		String user = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();
		
		// fill the request details
		Bundle params = new Bundle();
		params.putString(STATE, state);
		
		// If the app limits video conversations to the front facing camera
		// and the device has none, set the video device filter.
		boolean limitVidyoConversationToFrontFacingCamera = getResources().getBoolean(R.bool.limitVidyoConversationToFrontFacingCamera);
    	// The filter parameter is added only when the resource flag is set and no front camera is
    	// found. Otherwise it is omitted.
    	if (limitVidyoConversationToFrontFacingCamera
    			&& !Utils.checkForFrontCamera(getActivity().getPackageManager())) {
    		// We could not find a front-facing camera, set the device filter
			params.putString(FILTER, "2"); //$NON-NLS-1$
    	}
		
		// set the prov type (or all)
		if (TextUtils.isEmpty(provType)) {
			// A null or empty type becomes "all", giving the path
			// "/restws/mem/entities/providers/nextAvailable/all".
			provType = "all"; //$NON-NLS-1$
		}
		
		// make the actual call
		requestData(baseUrl, QUICK_CONNECT_PROVIDER_PATH + provType, 1, user, password, params);
	}
	
	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be 
	 * notified of item selections.
	 */
	public interface OnQuickConnectConnectionUpdatedListener {

		/**
		 * Callback for when a provider has been selected.
		 * @param provider the provider
		 */
		public void onQuickConnectConnectionUpdated(Provider provider);
		
		/**
		 * Callback for when no quick connect providers are found
		 * @param displayName the string that will display the container name
		 */
		public void onQuickConnectNoProvidersFound(String displayName);
	}
}
