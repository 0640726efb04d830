package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Posts an engagement's conversation report to a list of e-mail addresses and reports the HTTP
 * result code to the host activity.
 */
public class WrapUpSendEmailResponderFragment extends RestClientResponderFragment
{
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    private static final String EMAIL_CONVERSATION_REPORT_PATH = "/emailConversationReport/";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String TO_EMAIL_ADDRESSES = "toEmailAddresses";

    public interface OnWrapUpEmailSentListener
    {
        /**
         * Callback invoked once the conversation report e-mail has been sent.
         *
         * @param resultCode code returned from REST call
         */
        void OnWrapUpEmailSent(int resultCode);
    }

    /**
     * Creates a and returns a new instance of this {@code Fragment}, using the
     * provided values as parameters. This fragment requires a valid {@link EngagementInfo}
     * object and a List&lt;String&gt; of one or more valid email addresses.
     *
     * @param engagementInfo the {@code EngagementInfo} to use
     * @return a new {@code WrapUpSendEmailResponderFragment}
     */
    public static WrapUpSendEmailResponderFragment newInstance(EngagementInfo engagementInfo,
            ArrayList<String> toAddresses)
    {
        WrapUpSendEmailResponderFragment f = new WrapUpSendEmailResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putStringArrayList(TO_EMAIL_ADDRESSES, toAddresses);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Casting the host activity here makes a host that does not implement
        // OnWrapUpEmailSentListener fail when the fragment is attached, rather than after the
        // request completes.
        getListener(); // check that listener exists
    }

    /**
     * Get a reference to the {@code OnWrapUpEmailSentListener} activity.
     *
     * @return a reference to the {@code OnWrapUpEmailSentListener} activity
     */
    public OnWrapUpEmailSentListener getListener()
    {
        return (OnWrapUpEmailSentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String resultResponse)
    {
        // The response body is ignored. The listener is only called on HTTP 200, so it always
        // receives 200.
        if (resultCode == HttpURLConnection.HTTP_OK)
        {
            getListener().OnWrapUpEmailSent(resultCode);
        } else
            handleRestClientError(resultCode, resultResponse);
    }

    @Override
    public void sendRequest()
    {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle arguments = getArguments();
        EngagementInfo engagementInfo = arguments.getParcelable(ENGAGEMENT_INFO);
        ArrayList<String> toAddresses = arguments.getStringArrayList(TO_EMAIL_ADDRESSES);

        // A null list is sent as a null "emails" array. An empty list becomes a zero-length array,
        // because the copy below is skipped. Otherwise toArray fills the array sized here.
        String[] toAddressesArray = (toAddresses != null) ? new String[toAddresses.size()] : null;
        if (toAddresses != null && !toAddresses.isEmpty())
            toAddressesArray = toAddresses.toArray(toAddressesArray);

        String username = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();
        // For an encrypted id "abc" this gives
        // "/restws/mem/entities/engagement/abc/emailConversationReport/".
        String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId()
                + EMAIL_CONVERSATION_REPORT_PATH;

        Bundle bundle = new Bundle();
        bundle.putStringArray("emails", toAddressesArray);

        // request type 3: POST with plain text body
        requestData(Utils.getOnlineCareBaseUrl(getActivity()),
                path,
                3,
                username,
                password,
                bundle);
    }
}
