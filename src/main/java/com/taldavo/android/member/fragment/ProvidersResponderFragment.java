package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Specialty;
import com.taldavo.android.member.entities.providers.Providers;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * RESTful Response Fragment for the Provider list service. This fragment handles callbacks from a {@link RestClientFragment}.
 */
public class ProvidersResponderFragment extends RestClientResponderFragment {
    /**
     * The specialty key, or "all", is appended to this path, e.g.
     * "/restws/mem/entities/providers/new/all".
     */
    private static final String PROVIDERS_PATH = "/restws/mem/entities/providers/new/";

    private static final String STATE = "state";
    private static final String START_INDEX = "startIndex";
    private static final String MAX_RESULTS = "maxResults";
    private static final String FILTER = "filter";
    private static final String PROV_TYPE = "provType";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";

    /**
     * Listener for provider updates.
     */
    public interface OnProvidersUpdatedListener {
        /**
         * Called when the provider list changes.
         *
         * @param providers a list of providers.
         */
        void onProvidersUpdated(Providers providers);
    }

    /**
     * Creates a new Providers Response fragment.
     *
     * @param state               the state to use when querying.
     * @param firstResult         the first item to return.
     * @param maxResults          the maximum number to return.
     * @param specialtyFilter     an optional filter to limit providers by {@link Specialty} key.
     * @return a new Providers Response fragment.
     */
    public static ProvidersResponderFragment newInstance(String state, int firstResult, Integer maxResults, Specialty specialtyFilter) {
        ProvidersResponderFragment constraintListFragment = new ProvidersResponderFragment();
        Bundle args = new Bundle();
        args.putString(STATE, state);
        args.putInt(START_INDEX, firstResult);
        // A null maxResults leaves the key out. sendRequest then reads 0 and omits it from the
        // request.
        if (maxResults != null) {
            args.putInt(MAX_RESULTS, maxResults);
        }
        // With no specialty there is no provType argument, so sendRequest uses the "all" path
        // segment.
        if (specialtyFilter != null) {
            args.putString(PROV_TYPE, specialtyFilter.getKey());
        }
        constraintListFragment.setArguments(args);
        return constraintListFragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here fails with ClassCastException as soon as the fragment is attached to an
        // activity that does not implement OnProvidersUpdatedListener, instead of when a result
        // arrives.
        getListener();
    }

    /**
     * @return the {@link OnProvidersUpdatedListener} set on the activity contianing
     * this fragment.
     */
    public OnProvidersUpdatedListener getListener() {
        return (OnProvidersUpdatedListener) getActivity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cacheResult(Integer requestCode) {
        // Only HTTP 200 results are cached. A null code is never cached.
        if ((requestCode != null) && requestCode.equals(200)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleRestClientResult(int requestCode, String result) {

        // A 200 response with a null body goes to error handling, not to the listener.
        if (requestCode == 200 && result != null) {
            Providers providers;
            Gson gson = new Gson();
            providers = gson.fromJson(result, Providers.class);
            getListener().onProvidersUpdated(providers);
        } else {
            handleRestClientError(requestCode, result);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRequest() {
        Bundle arguments = getArguments();
        final String state = arguments.getString(STATE);
        // A missing int argument reads as 0. Since 0 is never sent, a start index of 0 and an
        // absent one give the same request.
        final int startIndex = arguments.getInt(START_INDEX);
        final int maxResults = arguments.getInt(MAX_RESULTS);
        String specialtyKey = arguments.getString(PROV_TYPE);
        // A null or empty key falls back to "all".
        if (TextUtils.isEmpty(specialtyKey)) {
            specialtyKey = "all";
        }

        Bundle postData = new Bundle();

        postData.putString(STATE, state);

        if (startIndex != 0) {
            postData.putInt(START_INDEX, startIndex);
        }
        if (maxResults != 0) {
            postData.putInt(MAX_RESULTS, maxResults);
        }

        boolean needFrontFacingCamera = getResources().getBoolean(R.bool.limitVidyoConversationToFrontFacingCamera);
        if (needFrontFacingCamera && !Utils.checkForFrontCamera(getActivity().getPackageManager())) {
            // device lacks the required front-facing camera, so ask the server to filter the providers
            postData.putString(FILTER, "3");
        }


        final MemberAppData memberData = MemberAppData.getInstance();
        final String login = memberData.getAccountKey();
        final String pass = memberData.getDeviceToken();

        // The language is sent only when the key is non-empty.
        final String userLanguage = memberData.getLanguageKey(true);
        if (!TextUtils.isEmpty(userLanguage)) {
            postData.putString(LANGUAGE_SPOKEN, userLanguage);
        }

        // Without an account key no request is sent and the listener is never called.
        if (login != null) {
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), PROVIDERS_PATH + specialtyKey, 1, login, pass, postData);
        }
    }
}
