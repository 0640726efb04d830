package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.fragment.AppointmentResponderFragment;
import com.taldavo.android.member.util.LogUtil;

/**
 * This is the activity that we redirect to when we want to start an appointment. It retrieves the
 * appointment and forwards to the screen that displays it.
 */
public class StartAppointmentActivity extends BaseApplicationFragmentActivity implements AppointmentResponderFragment.OnAppointmentUpdatedListener {
    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponder";   // tag for appointment responder fragment
    private static final String LOG_TAG = StartAppointmentActivity.class.getName();
    private static final String FROM_EMAIL_LINK = "fromEmailLink";  // email indicator

    String engagementId;
    boolean fromEmailLink; // indicates if shown from an email link

    /**
     * Return an intent that can be used to start this activity.
     *
     * @param context      Context of the calling activity
     * @param engagementId identifies the appointment we want to start
     * @param fromEmailLink indicates if email handling should occur
     * @return Intent that can be used to start this activity
     */
    public static Intent makeIntent(final Context context, final String engagementId, final boolean fromEmailLink) {
        final Intent intent = new Intent(context, StartAppointmentActivity.class);
        intent.putExtra(ENGAGEMENT_ID, engagementId);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        return intent;
    }

    /**
     * Start this activity up and setup an {@link com.taldavo.android.member.fragment.AppointmentResponderFragment} to retrieve the appointment
     * from the mobile server. Note if we fail to retrieve the actual appointment we
     * will forward the user onto {@link CheckForAppointmentActivity}.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar can be absent depending on the theme, hence the null check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.start_appointment);

        final Intent intent = getIntent();
        engagementId = intent.getStringExtra(ENGAGEMENT_ID);
        fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);

        // The responder is added only on first creation; after recreation the fragment manager
        // restores it, so the request is not repeated.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // The engagement id is passed exactly as read from the intent; a missing extra gives
            // null.
            final AppointmentResponderFragment responder = AppointmentResponderFragment.newInstance(engagementId);
            ft.add(responder, APPOINTMENT_RESPONDER_TAG);
            ft.commit();
        }
    }

    /**
     * Display details of the retrieved "updated" appointment. Simply redirects to {@link ShowAppointmentDetailActivity}
     * if the member is using a small form factor device (usually a phone) and the {@link ShowAppointmentsActivity} if
     * using a larger form factor (usually a tablet)
     *
     * @param appointment the retrieved Appointment
     */
    @Override
    public void onAppointmentUpdated(final Appointment appointment) {
        LogUtil.d(LOG_TAG, "retrieved appointment for engagemetId=" + engagementId);

        // The isTablet resource picks the target: tablets open the combined list and details
        // screen, other devices the single detail screen.
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        Intent intent;
        if (isTablet) {
            intent = ShowAppointmentsActivity.makeIntent(this, appointment, fromEmailLink);
        } else {
            intent = ShowAppointmentDetailActivity.makeIntent(this, appointment, fromEmailLink);
        }
        // CLEAR_TOP together with finish() keeps this forwarding screen out of the back stack.
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * The appointment was not available or there was some other error attempting to retrieve it so
     * we'll send the member to {@link CheckForAppointmentActivity}.
     */
    @Override
    public void onAppointmentError() {
        LogUtil.e(LOG_TAG, "error trying to get appointment for engagemetId=" + engagementId);
        // Any failure to load the appointment falls back to CheckForAppointmentActivity, and this
        // screen is removed the same way.
        final Intent intent = new Intent(this, CheckForAppointmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
