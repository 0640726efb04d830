package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

/**
 * Invites a guest, by email address, to an engagement.
 */
public class InviteGuestToEngagementResponderFragment extends RestClientResponderFragment {

    /**
     * The hosting activity must implement this. It receives the invited email address from the
     * fragment arguments.
     */
    public interface OnGuestInvitedToEngagementListener {
        /**
         * Invitation to private vidyo engagement sent successfully
         */
        void onGuestInvited(String email);
    }

    /**
     * The same key "inviteEmail" serves as the argument key and as the request parameter name.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String EMAIL = "inviteEmail";

    /**
     * Path to the vidyo engagement API
     */
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

    /**
     * Path suffix of the invite guest API
     */
    private static final String INVITE_EMAIL_PATH = "/inviteGuest";

    /**
     * Constructs a new instance of this fragment and initializes the argument bundle.
     *
     * @return a new instance of this fragment.
     */
    public static InviteGuestToEngagementResponderFragment newInstance(EngagementInfo engagementInfo, String email) {

        InviteGuestToEngagementResponderFragment fragment = new InviteGuestToEngagementResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putString(EMAIL, email);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check if the activity implements the required listener
        getListener();
    }

    /**
     * Returns the containing activity cast as an {@link OnGuestInvitedToEngagementListener}.
     *
     * @return a non-null value.
     * @throws ClassCastException   if the Activity does not implement
     *                              OnGuestInvitedToEngagementListener
     * @throws NullPointerException if there is not containing activity.
     */
    public OnGuestInvitedToEngagementListener getListener() {
        return (OnGuestInvitedToEngagementListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int code, String result) {
        // Success is 204 No Content, so the body is not read. The email reported back comes from
        // the arguments.
        if (code == HttpURLConnection.HTTP_NO_CONTENT) {
            getListener().onGuestInvited(getArguments().getString(EMAIL));
        } else {
            handleRestClientError(code, result);
        }
    }

    @Override
    public void sendRequest() {

        MemberAppData memberAppData = MemberAppData.getInstance();

        Bundle args = getArguments();
        // getting the engagement id and building the api call
        EngagementInfo engagementInfo = args.getParcelable(ENGAGEMENT_INFO);
        // The engagement info must carry an engagement id, or this throws before any request is
        // sent.
        String engagementId = engagementInfo.getEngagementId().getEncryptedId();
        // Example: /restws/mem/entities/vidyoEngagement/abc/inviteGuest for engagement id abc.
        String path = ENGAGEMENT_PATH + engagementId + INVITE_EMAIL_PATH;

        String email = args.getString(EMAIL);
        // Member credentials are used: account key as user, device token as password.
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        Bundle parameters = new Bundle();
        parameters.putString(EMAIL, email);

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3, user, password, parameters);
    }
}
