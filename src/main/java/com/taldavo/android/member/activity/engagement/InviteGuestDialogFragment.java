/*
 * Builds a title-less dialog with an e-mail field and invite and cancel buttons. The invite button
 * checks the field with Utils.validateEmail; on success it hides the keyboard, adds a headless
 * InviteGuestToEngagementResponderFragment carrying the engagement from the arguments and the
 * address, and dismisses. The responder is added to the activity's fragment manager rather than
 * the dialog's, so it outlives the dismissed dialog. Cancel only hides the keyboard and dismisses.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.InviteGuestToEngagementResponderFragment;
import com.taldavo.android.member.util.AbsAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.Utils;

/**
 * Asks for the e-mail address of a guest during the video visit. A valid address is sent with an
 * {@link InviteGuestToEngagementResponderFragment}, whose listener is the video console; an invalid
 * one is marked on the field and the dialog stays.
 */
public class InviteGuestDialogFragment extends AbsAlertDialogFragment {

    /**
     * Argument key for the engagement: newInstance stores it, and sendInvite reads it back when
     * the invite goes out.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String INVITE_GUEST_RESPONDER_TAG = "InviteGuestToEngagementResponderFragment";

    public static InviteGuestDialogFragment newInstance(final EngagementInfo engagementInfo) {
        final InviteGuestDialogFragment f = new InviteGuestDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View view = dialog.getLayoutInflater().inflate(R.layout.invite_guest_dialog, null);
        sizeDialogView(dialog, view, new CustomAlertDialogBuilderParams());

        final EditText emailText = (EditText) view.findViewById(R.id.invite_guest_dialog_email);

        view.findViewById(R.id.invite_guest_dialog_invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // On an invalid address nothing else happens, so the member can correct the field
                // without the dialog closing.
                if (Utils.validateEmail(getActivity(), emailText, R.string.enrollment_validation_email)) {
                    // Addresses are sent lowercased and trimmed, as with the guests invited
                    // before the visit.
                    final String email = emailText.getText().toString().toLowerCase().trim();
                    // Hidden before dismissing so the keyboard does not stay up over the activity
                    // once the dialog is gone.
                    Utils.hideKeyboard(getActivity(), emailText);
                    sendInvite(email);
                    // The invite is committed first, while this fragment is still attached and
                    // getActivity() returns the host.
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.invite_guest_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.hideKeyboard(getActivity(), emailText);
                dismiss();
            }
        });

        return dialog;
    }

    private void sendInvite(final String email) {
        // Read from the arguments at send time, which the framework keeps across recreation, so
        // the invite is for the engagement given to newInstance.
        final EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // The activity's manager holds the responder, so removing the dialog does not remove it.
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // An earlier, finished invite responder is replaced so that only one is kept.
        final Fragment previous = fm.findFragmentByTag(INVITE_GUEST_RESPONDER_TAG);
        if (previous != null) {
            ft.remove(previous);
        }
        ft.add(InviteGuestToEngagementResponderFragment.newInstance(engagementInfo, email), INVITE_GUEST_RESPONDER_TAG);
        ft.commit();
    }
}
