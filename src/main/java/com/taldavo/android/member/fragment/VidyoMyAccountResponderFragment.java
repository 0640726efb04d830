package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.util.LogUtil;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Asks the video portal named in the visit's {@link VidyoInfo} for the video account of the user
 * in it: the entity id of the user's room and whether the user is signed in to the portal. The
 * request goes to the portal, not to the online care server, with the video account's own
 * credentials. The hosting activity must implement {@link OnVidyoMyAccountUpdatedListener}.
 */
public class VidyoMyAccountResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = VidyoMyAccountResponderFragment.class.getName();

    private static final String VIDYO_INFO = "vidyoInfo";

    private static final String MY_ACCOUNT_PATH = "/vidyo/myAccount";

    /**
     * Exactly one of these fires for each response.
     */
    public interface OnVidyoMyAccountUpdatedListener {
        /**
         * @param vidyoResponse the account: requestEid and memberStatus ("Online" once signed in)
         */
        void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse);

        void onVidyoMyAccountError();
    }

    public static VidyoMyAccountResponderFragment newInstance(VidyoInfo vidyoInfo) {
        VidyoMyAccountResponderFragment fragment = new VidyoMyAccountResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(VIDYO_INFO, vidyoInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The portal host of a visit may come without a scheme, e.g. "video.example.com"; such a host
     * is reached over https.
     *
     * @return the base URL of the video portal
     */
    static String getPortalUrl(VidyoInfo vidyoInfo) {
        String host = vidyoInfo.getVidyoHost();
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host;
        }
        return "https://" + host;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fail early with ClassCastException if the activity does not implement the listener.
        getListener();
    }

    public OnVidyoMyAccountUpdatedListener getListener() {
        return (OnVidyoMyAccountUpdatedListener) getActivity();
    }

    /**
     * Runs during the video visit, which shows its own progress.
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int statusCode, String jsonResponse) {
        // Failures go back to the video screen, which counts them and retries; no error dialog is
        // shown over the video.
        if (statusCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {
            Gson gson = new Gson();
            VidyoResponse vidyoResponse = gson.fromJson(jsonResponse, VidyoResponse.class);
            getListener().onVidyoMyAccountUpdated(vidyoResponse);
        } else {
            LogUtil.w(LOG_TAG, "video account request failed with status " + statusCode);
            getListener().onVidyoMyAccountError();
        }
    }

    @Override
    public void sendRequest() {
        VidyoInfo vidyoInfo = (VidyoInfo) getArguments().getParcelable(VIDYO_INFO);
        requestData(getPortalUrl(vidyoInfo), MY_ACCOUNT_PATH, 1,
                vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword(), null);
    }
}
