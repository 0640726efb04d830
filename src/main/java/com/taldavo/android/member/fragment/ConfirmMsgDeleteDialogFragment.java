/*
 * Shows a confirmation dialog before deleting a message. The hosting activity must implement
 * OnMsgDeleteConfirmListener, and this is checked when the fragment attaches. Delete forwards to
 * onMsgDeleteConfirmed, and Cancel only dismisses.
 */
package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.taldavo.android.member.activity.messages.OnMsgDeleteConfirmListener;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;

/**
 * ConfirmMsgDeleteDialogFragment displays confirmation dialog for deleting messages on Messages screen.
 */
public class ConfirmMsgDeleteDialogFragment extends SherlockDialogFragment {

    /**
     * Valid only between onAttach and onDetach; a button click after detach would find it null.
     */
    OnMsgDeleteConfirmListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnMsgDeleteConfirmListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity named, so a host that does not implement the interface
            // fails at attach time rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement OnMsgDeleteConfirmListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.<CustomAlertDialogBuilder> createBuilder(getActivity());

        builder.setTitle(R.string.readMessage_confirmDelete_title)
                .setMessage(R.string.readMessage_confirmDelete_message)
                .setPositiveButton(R.string.misc_delete, new DialogInterface.OnClickListener() {
                    // Only calls the listener; the deleting itself is done by the activity.
                    public void onClick(final DialogInterface dialog, final int which) {
                        // fire delete event to listener
                        listener.onMsgDeleteConfirmed();
                    }
                })
                .setNegativeButton(R.string.misc_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // close dialog
                        dismiss();
                    }
                });
        return builder.create();
    }
}
