/*
 * Shows a form where the user enters another parent's email address to ask for a dependent to be
 * linked. onCreateView inflates the layout and fills the info and legal texts by formatting their
 * string resources with the configured online-care web text in the supported locale. It then wires
 * the send button. A click validates the address, shows a thank-you dialog that repeats it, and at
 * once adds a fresh AddDependentResponderFragment under a fixed tag to carry the request. Pressing
 * OK in the dialog sets ADD_DEPENDENT_REQUEST as the activity result and finishes the hosting
 * activity.
 */
package com.taldavo.android.member.activity.dependent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.fragment.AddDependentResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

public class LinkDependentFragment extends TrackingFragment {

    /**
     * Argument key under which newInstance stores the dual-pane flag that onCreateView reads back.
     */
    protected static final String DUAL_PANE = "dualPane";
    protected static final int ADD_DEPENDENT_REQUEST = 1;
    private static final int SEND_OTHER_PARENT_EMAIL_ID = 2;
    private static final String SELECTED_INDEX = "selectedIndex";
    protected static final String PARTIAL_DEPENDENT_MATCH_FOUND = "dependentMatchFound";
    private static final String EMAIL_SENT_OTHER_PARENT_TAG = "emailSentOtherParent";
    private static final String ADD_DEPENDENT_RESPONDER_TAG = "AddDependentResponderFragment";

    /**
     * Static, so every instance shares one value, and each onCreateView overwrites it from that
     * fragment's own arguments.
     */
    private static boolean dualPane;
    private static int selectedIndex;
    private static boolean matchFound;
    private static boolean lookForMatch;

    private EditText linkDependentEmailAddress;
    private Button linkDependentRequestButton;
    private TextView linkDependentInformText;
    private TextView linkDependentLegalText;

    public LinkDependentFragment() {
        super();
    }

    /**
     * Construct a new instance of LinkDependentFragment.
     *
     * @param dualPane true if this fragment is part of a dual-pane layout
     * @return the new LinkDependentFragment
     */
    public static LinkDependentFragment newInstance(boolean dualPane) {
        LinkDependentFragment fragment = new LinkDependentFragment();
        Bundle extras = new Bundle();
        extras.putBoolean(DUAL_PANE, dualPane);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on arguments having been set by newInstance, because getArguments() is
        // dereferenced with no null check.
        dualPane = getArguments().getBoolean(DUAL_PANE);
        View view = inflater.inflate(R.layout.link_dependent_fragment, container, false);
        linkDependentRequestButton = view.findViewById(R.id.send_link_dependent_request_button);
        linkDependentEmailAddress = view.findViewById(R.id.other_parent_email_item_input);
        linkDependentInformText = view.findViewById(R.id.request_dependent_info);
        linkDependentLegalText = view.findViewById(R.id.link_dependent_legal_text);
        
        // The first string resource must contain exactly one format placeholder, which receives
        // the config_onlineCareWeb text.
        linkDependentInformText.setText(String.format(Utils.getSupportedLocale(getContext()),
                getString(R.string.request_dependent_info_text), getResources().getString(R.string.config_onlineCareWeb)));
        linkDependentLegalText.setText(String.format(Utils.getSupportedLocale(getContext()),
                getResources().getString(R.string.link_dependent_multi_parent_legal_text), getString(R.string.config_onlineCareWeb)));

        // Must run after the findViewById calls above, since the listener reads the button and the
        // email field.
        handlePartialMatchFound();

        return view;
    }

    private void handlePartialMatchFound() {
        linkDependentRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When validation fails nothing else happens: no dialog is shown and no request is
                // sent.
                if (Utils.validateEmail(getActivity(), linkDependentEmailAddress, R.string.enrollment_validation_email)) {
                    CustomAlertDialogBuilderParams eSentDialogBuilderParams = new CustomAlertDialogBuilderParams();
                    String sendString = getString(R.string.email_sent_text);
                    String temp = linkDependentEmailAddress.getText().toString();
                    // The entered address is put into email_sent_text, and the result is rendered
                    // as HTML in the dialog body.
                    sendString = String.format(Utils.getSupportedLocale(getContext()), sendString, temp);
                    eSentDialogBuilderParams.buildOneButtonDialog(Utils.fromHtml(sendString),
                            R.string.misc_ok, false);
                    eSentDialogBuilderParams.setTitleText(getString(R.string.thank_you_text));
                    CustomAlertDialogFragment.CustomAlertDialogListener listener =
                            new CustomAlertDialogFragment.CustomAlertDialogListener() {
                                @Override
                                public void onPositiveClick(int id) {
                                    getActivity().setResult(ADD_DEPENDENT_REQUEST);
                                    getActivity().finish();
                                }

                                @Override
                                public void onNegativeClick(int id) {
                                    // intentional no-op
                                }
                            };

                    CustomAlertDialogFragment.showDialog(getActivity(), EMAIL_SENT_OTHER_PARENT_TAG,
                            eSentDialogBuilderParams, listener);
                    // The request starts as soon as the dialog is shown, without waiting for the
                    // user to press OK.
                    requestDependentAccess(linkDependentEmailAddress.getText().toString());
                }
            }
        });
    }

    /**
     * Removes any responder already registered under the tag and adds the new one in the same
     * transaction, so only one can hold ADD_DEPENDENT_RESPONDER_TAG. The responder is added
     * without a container, so it has no view of its own.
     */
    private void requestDependentAccess(String otherParentEmail) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        Fragment addDependentResponderFragment = fragmentManager.findFragmentByTag(ADD_DEPENDENT_RESPONDER_TAG);
        if (addDependentResponderFragment != null) {
            fragTransaction.remove(addDependentResponderFragment);
        }
        addDependentResponderFragment = AddDependentResponderFragment.newInstance(otherParentEmail);
        fragTransaction.add(addDependentResponderFragment, ADD_DEPENDENT_RESPONDER_TAG);
        fragTransaction.commit();
    }
}
