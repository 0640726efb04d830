package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;

/**
 * Shown over the matchmaker search when the server no longer holds the member's request (the
 * ticket expired). The member can start a new search.
 */
public class MatchmakerRequestGoneFragment extends TrackingFragment {

    /**
     * Implemented by the matchmaker activity.
     */
    public interface OnMatchmakerRequestRestartListener {
        /**
         * The member starts a new search.
         */
        void onMatchmakerRequestRestart();
    }

    private OnMatchmakerRequestRestartListener listener;

    public static MatchmakerRequestGoneFragment newInstance() {
        final MatchmakerRequestGoneFragment fragment = new MatchmakerRequestGoneFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnMatchmakerRequestRestartListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMatchmakerRequestRestartListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.matchmaker_request_gone, container, false);

        view.findViewById(R.id.mm_request_gone_restart_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The activity added this screen over the search; it goes before the new search.
                final OnMatchmakerRequestRestartListener l = listener;
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().remove(MatchmakerRequestGoneFragment.this).commit();
                }
                if (l != null) {
                    l.onMatchmakerRequestRestart();
                }
            }
        });

        return view;
    }
}
