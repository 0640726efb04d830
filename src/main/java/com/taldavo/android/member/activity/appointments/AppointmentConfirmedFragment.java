/*
 * Shows the screen the member sees once an appointment request has gone through: it inflates a
 * confirmation layout, fills its text with the member's email address read from the shared
 * MemberAppData singleton, and wires the close button to finish the hosting activity.
 */
package com.taldavo.android.member.activity.appointments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;

// Displays confirmation that the appointment was scheduled successfully.
public class AppointmentConfirmedFragment extends TrackingFragment {
    /**
     * Takes no arguments, so the fragment carries no state of its own; everything it shows is read
     * from MemberAppData when the view is built.
     */
    public static AppointmentConfirmedFragment newInstance() {
        return new AppointmentConfirmedFragment();
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Use the appointment_confirmed layout.  This displays the confirmation text and a 'Close' button.
        final View containerView = inflater.inflate(R.layout.appointment_confirmed, container, false);
        final TextView confirmationText = (TextView) containerView.findViewById(R.id.request_appointment_confirmation_text);
        final Button confirmCloseButton = (Button) containerView.findViewById(R.id.request_appointment_confirmation_close);

        // Member info must already be loaded into MemberAppData by the time this view is created,
        // since the email is read here with no null check.
        final String userEmail = MemberAppData.getInstance().getMemberInfo().getEmail();
        // The email is passed as the format argument of the confirmation string resource.
        confirmationText.setText(getString(R.string.request_appointment_confirmation_text, userEmail));

        // Just close the activity if the "Close" button is pressed.
        confirmCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Finishing the hosting activity closes the confirmation screen together with the
                // rest of the flow that activity holds.
                getActivity().finish();
            }
        });
        return containerView;
    }
}
