package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * This responder fragment is responsible for fetching the wrap-up data
 * of an engagement.
 */
public class WrapUpInfoResponderFragment extends RestClientResponderFragment
{
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    private static final String WRAP_UP_PATH = "/wrapUp/";
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public interface OnWrapUpInfoUpdatedListener
    {
        /**
         * Callback interface to handle post-consultation WrapUp data.
         *
         * @param updatedWrapUp the updated WrapUp data.
         */
        void onWrapUpInfoUpdated(WrapUp updatedWrapUp);
    }

    /**
     * Creates a and returns a new instance of this {@code Fragment}, using the
     * provided values as parameters. This fragment requires a valid {@link EngagementInfo}
     * object.
     *
     * @param engagementInfo the {@code EngagementInfo} to use
     * @return a new {@code WrapUpInfoResponderFragment}
     */
    public static WrapUpInfoResponderFragment newInstance(EngagementInfo engagementInfo)
    {
        WrapUpInfoResponderFragment f = new WrapUpInfoResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Casting the host activity here makes a host that does not implement
        // OnWrapUpInfoUpdatedListener fail with ClassCastException when the fragment is attached,
        // rather than later when the result arrives.
        getListener(); // check that listener exists
    }

    /**
     * Get a reference to the {@code OnWrapUpInfoUpdatedListener} activity.
     *
     * @return a reference to the {@code OnWrapUpInfoUpdatedListener} activity
     */
    public OnWrapUpInfoUpdatedListener getListener()
    {
        return (OnWrapUpInfoUpdatedListener) getActivity();
    }

    @Override
    public boolean showProgressDialog()
    {
        return false;
    }

    @Override
    public void handleRestClientResult(int resultCode, String resultResponse)
    {
        // Only HTTP 200 with a body is parsed. Any other code, or 200 with a null body, goes to
        // handleRestClientError and the listener is not called.
        if (resultCode == HttpURLConnection.HTTP_OK && resultResponse != null)
        {
            Gson gson = new Gson();
            WrapUp wrapup = gson.fromJson(resultResponse, WrapUp.class);
            getListener().onWrapUpInfoUpdated(wrapup);
        } else
            handleRestClientError(resultCode, resultResponse);
    }

    @Override
    public void sendRequest()
    {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle arguments = getArguments();
        // Arguments exist only if the fragment was built through newInstance. With the plain
        // constructor, getArguments() returns null.
        EngagementInfo engagementInfo = arguments.getParcelable(ENGAGEMENT_INFO);

        String username = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();
        // For an encrypted id "abc" this gives "/restws/mem/entities/engagement/abc/wrapUp/".
        String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + WRAP_UP_PATH;

        // request type 1: GET
        requestData(Utils.getOnlineCareBaseUrl(getActivity()),
                path,
                1,
                username,
                password,
                null);
    }
}
