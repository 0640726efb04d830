/*
 * Asks the anonymous enrollment-check endpoint for the status of one eligibility request and
 * reports a completed check to the hosting activity. The EligibilityRequest is parcelled into the
 * arguments. sendRequest builds the status path from its id using anonymous credentials taken from
 * string resources. On 200 the same id is read again from the arguments and passed to the
 * listener. A 204 produces no callback at all. Any other code goes to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.util.Utils;

public class EDICheckForEnrollmentResponderFragment extends
		RestClientResponderFragment {
	
	private static final String ENROLL_CHECK_URI = "/restws/anon/entities/enrollmentCheck/";
	/**
	 * The bundle key is "requestId", but the value it holds is the whole parcelled
	 * EligibilityRequest, not just its id.
	 */
	private static final String ELIGIBILITY_REQUEST = "requestId";
	
	public interface OnEDICheckForEnrollmentStatusListener {
        public void onEDIStatusCheckSuccessful(String eligibilityRequestId);
    }

	public static EDICheckForEnrollmentResponderFragment newInstance(EligibilityRequest eligibilityRequest) {
		EDICheckForEnrollmentResponderFragment fragment = new EDICheckForEnrollmentResponderFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(ELIGIBILITY_REQUEST, eligibilityRequest);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListener();
	}
	
	public OnEDICheckForEnrollmentStatusListener getListener() {
		return (OnEDICheckForEnrollmentStatusListener) getActivity();
	}

	@Override
	public void sendRequest() {
		// The credentials come from app resources, not from MemberAppData, which matches the anon
		// path this request uses.
		String accountKey = getString(R.string.online_care_anon_user);
        String passCode = getString(R.string.online_care_anon_password);

        final Bundle args = getArguments();
        final EligibilityRequest eligibilityRequestId = (EligibilityRequest) args
                .getParcelable(ELIGIBILITY_REQUEST);
        final String value = eligibilityRequestId.getEligibilityRequestId();

        // An eligibility request id "r5" yields "/restws/anon/entities/enrollmentCheck/r5/status".
        StringBuilder sb = new StringBuilder(ENROLL_CHECK_URI).append(value)
                .append("/status");
        String endUri = sb.toString();
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), endUri,
                1, accountKey, passCode, null);
	}

	@Override
	public void handleRestClientResult(int code, String result) {
		// The id is read from the arguments rather than from the response body, so the result text
		// is never parsed on success.
		if (code == 200) {
			final Bundle args = getArguments();
			final EligibilityRequest eligibilityRequestId = (EligibilityRequest) args
					.getParcelable(ELIGIBILITY_REQUEST);
			final String value = eligibilityRequestId.getEligibilityRequestId();
			getListener().onEDIStatusCheckSuccessful(value);
		} else if (code != 204) {
			// invalid authorization,server error etc
			handleRestClientError(code, result);
		}
	}
}
