package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;

/**
 * Shown over the matchmaker search when no provider is left to ask. The member can search again or
 * leave and try later.
 */
public class MatchmakerProvidersExhaustedFragment extends TrackingFragment {

    private static final String CONTACT_POLICY = "contactPolicy";
    private static final String HAS_BEEN_SHOWN_A_PROVIDER = "hasBeenShownAProvider";

    /**
     * Implemented by the matchmaker activity.
     */
    public interface OnMatchmakerProvidersExhaustedListener {
        /**
         * The member gives up the search for now.
         */
        void onExhaustedFinishClick();

        /**
         * The member starts a new search.
         */
        void onExhaustedRestartClick();
    }

    private OnMatchmakerProvidersExhaustedListener listener;

    /**
     * @param contactPolicy         the search's contact policy, MatchmakerActivity.CONTACT_POLICY_*
     * @param hasBeenShownAProvider true when the member was shown a provider during the search
     */
    public static MatchmakerProvidersExhaustedFragment newInstance(final String contactPolicy, final boolean hasBeenShownAProvider) {
        final MatchmakerProvidersExhaustedFragment fragment = new MatchmakerProvidersExhaustedFragment();
        final Bundle args = new Bundle();
        args.putString(CONTACT_POLICY, contactPolicy);
        args.putBoolean(HAS_BEEN_SHOWN_A_PROVIDER, hasBeenShownAProvider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnMatchmakerProvidersExhaustedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMatchmakerProvidersExhaustedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.matchmaker_providers_exhausted, container, false);

        final String contactPolicy = getArguments().getString(CONTACT_POLICY);
        final boolean hasBeenShownAProvider = getArguments().getBoolean(HAS_BEEN_SHOWN_A_PROVIDER);
        final TextView message = (TextView) view.findViewById(R.id.mm_exhausted_message);
        // With approval required the member has turned down the providers shown; otherwise a
        // provider shown earlier has gone.
        if (hasBeenShownAProvider && MatchmakerActivity.CONTACT_POLICY_APPROVAL_REQUIRED.equals(contactPolicy)) {
            message.setText(R.string.mm_exhausted_declined_message);
        } else if (hasBeenShownAProvider) {
            message.setText(R.string.mm_exhausted_shown_message);
        } else {
            message.setText(R.string.mm_exhausted_none_message);
        }

        view.findViewById(R.id.mm_exhausted_restart_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The activity added this screen over the search; it goes before the new search.
                final OnMatchmakerProvidersExhaustedListener l = listener;
                removeSelf();
                if (l != null) {
                    l.onExhaustedRestartClick();
                }
            }
        });

        view.findViewById(R.id.mm_exhausted_finish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onExhaustedFinishClick();
                }
            }
        });

        return view;
    }

    private void removeSelf() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
