/*
 * Hosts the appointment request flow. makeIntent packs a practice, a provider, an optional date as
 * an ISO string in the member's time zone and a byProvider flag; onCreate unpacks them. On a fresh
 * start it either asks a UI-less MemberDependentResponderFragment for the member's dependents,
 * when the member has a dependents section, or builds a Dependents object holding just the member;
 * both paths end with RequestAppointmentFragment in the content area. That fragment calls
 * sendAppointmentRequest, which adds a RequestAppointmentResponderFragment to issue the request;
 * its success callback records a tracking event, swaps in AppointmentConfirmedFragment and sets
 * RESULT_CODE_APPOINTMENT_CONFIRMED for the caller.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.WindowManager;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.RequestAppointmentResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * This activity lets the member request an appointment via the {@link RequestAppointmentFragment}.
 *
 * @see RequestAppointmentFragment
 * @see #makeIntent(Context, Practice, Provider, Calendar, boolean)
 */
public class RequestAppointmentActivity extends BaseApplicationFragmentActivity
        implements RequestAppointmentFragment.AppointmentRequestListener, MemberDependentResponderFragment.OnExistingDependentListener,
        RequestAppointmentResponderFragment.OnRequestAppointmentListener {
    protected static final String LOG_TAG = RequestAppointmentActivity.class.getName();

    /**
     * Extra keys shared by makeIntent and onCreate; both must use the same strings for the values
     * to round-trip.
     */
    private static final String PRACTICE = "practice";
    private static final String PROVIDER = "provider";
    private static final String APPOINTMENT_DATE = "appointmentDate";
    private static final String BY_PROVIDER = "byProvider";
    /**
     * Result handed back to whoever started this activity once a request is confirmed.
     */
    public static final int RESULT_CODE_APPOINTMENT_CONFIRMED = 5;
    public static final int REQUEST_CODE_APPOINTMENT_STATUS = 100;

    private Practice practice;
    private Provider provider;
    private Calendar appointmentDate;
    private boolean byProvider;
    /**
     * Remembered by sendAppointmentRequest so onAppointmentRequestComplete can report whom the
     * appointment was scheduled for.
     */
    private Dependent dependent;

    /**
     * @return an {@link Intent} to start this activity.
     */
    public static Intent makeIntent(final Context context, final Practice practice, final Provider provider, final Calendar appointmentDate,
            final boolean byProvider) {
        final Intent intent = new Intent(context, RequestAppointmentActivity.class);
        intent.putExtra(PRACTICE, practice);
        intent.putExtra(PROVIDER, provider);
        // A null date leaves the extra out, so onCreate reads a blank string and appointmentDate
        // stays null.
        if (appointmentDate != null) {
            // The date travels as text, formatted in the member's time zone, and is parsed back
            // into a Calendar in onCreate.
            intent.putExtra(APPOINTMENT_DATE, Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(context)));
        }
        intent.putExtra(BY_PROVIDER, byProvider);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the soft keyboard hidden when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // Get the intent data.
        final Intent intent = getIntent();

        practice = intent.getParcelableExtra(PRACTICE);
        provider = intent.getParcelableExtra(PROVIDER);
        byProvider = intent.getBooleanExtra(BY_PROVIDER, false);

        final String appointmentDateText = intent.getStringExtra(APPOINTMENT_DATE);
        // A missing or blank extra and an unparseable string both leave appointmentDate null, and
        // that null is passed on to RequestAppointmentFragment as is.
        if (!Utils.isBlank(appointmentDateText)) {
            final Date parsedAppointmentDate = Utils.parseISODateTime(appointmentDateText);
            if (parsedAppointmentDate != null) {
                appointmentDate = Calendar.getInstance();
                appointmentDate.setTime(parsedAppointmentDate);
                // Setting the time zone after setTime keeps the same instant but makes field reads
                // such as hour and day use the member's zone instead of the device default.
                appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
            }
        }

        final MemberAppData memberAppData = MemberAppData.getInstance();
        final Member memberInfo = memberAppData.getMemberInfo();

        // On recreation the fragment manager restores the fragments already added, so nothing is
        // added again.
        if (savedInstanceState == null) {
            // With a dependents section the request fragment is created later, in
            // onExistingDependentsRetrieved, once the responder delivers the list.
            if (memberInfo.isShowDependentsSection()) {
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                final MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
                ft.add(responder, "ExistingDependentResponderFragment");
                ft.commit();

            } else {
                // Create a Dependents object to start the flow w/ the RequestAppointmentFragment.
                final Dependents simpleDependents = new Dependents();
                // Adding dependents is switched off and the member is set as the only person, so
                // the fragment gets no dependents besides the member.
                simpleDependents.setCanAddDependents(false);
                final Dependent member = new Dependent(memberInfo);
                simpleDependents.setMember(member);

                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                final Fragment fragment = RequestAppointmentFragment.newInstance(practice, provider, appointmentDate, simpleDependents);
                // android.R.id.content is the activity's root content view; this path sets no
                // layout, so the fragment fills the screen.
                ft.add(android.R.id.content, fragment);
                ft.commit();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is ignored: a result code of 1 from any activity started from here
        // finishes this one as well.
        if (resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onExistingDependentsRetrieved(final Dependents dependents) {
        // Receives the list from the dependents responder added in onCreate and builds the request
        // screen from it, just as the other path does with its member-only object.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment fragment = RequestAppointmentFragment.newInstance(practice, provider, appointmentDate, dependents);
        ft.add(android.R.id.content, fragment);
        ft.commit();
    }

    /**
     * Handles the creation of the RequestAppointmentResponderFragment, which will make the request appoitment web service call.
     * Called from RequestAppointmentFragment to initiate the appointment request proces.
     *
     * @see RequestAppointmentResponderFragment
     * @see RequestAppointmentFragment
     */
    @Override
    public void sendAppointmentRequest(final Practice practice, final Dependent dependent, final Calendar appointmentTime,
            final Provider provider, final String number, final int minutesBeforeReminder) {
        // Stored for the success callback's tracking event; the byProvider flag from the intent is
        // added to the fragment's own arguments for the responder.
        this.dependent = dependent;
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final RequestAppointmentResponderFragment fragment = RequestAppointmentResponderFragment.newInstance(practice, provider, dependent,
                number, appointmentTime, minutesBeforeReminder, byProvider);
        // Added without a container, so the responder has no UI and can be found by its TAG.
        ft.add(fragment, RequestAppointmentResponderFragment.TAG);
        ft.commit();
    }

    /**
     * Called from the attached RequestAppointmentResponderFragment when the appointment request has actually been issued successfully.
     * Replaces the RequestAppointmentFragment with the AppointmentConfirmedFragment.
     */
    @Override
    public void onAppointmentRequestComplete() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTracker eventTracker = memberAppData.getEventTrackerCollection();
        // Tracking is skipped when no tracker collection is available; the confirmation screen
        // still appears.
        if (eventTracker != null) {
            eventTracker.trackAppointmentScheduled(dependent);
        }
        final AppointmentConfirmedFragment fragment = AppointmentConfirmedFragment.newInstance();
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes RequestAppointmentFragment from the content area, and since the
        // transaction is not put on the back stack, Back does not return to the form.
        ft.replace(android.R.id.content, fragment);
        ft.commit();
        // The caller receives this result once the close button in AppointmentConfirmedFragment
        // finishes the activity.
        setResult(RESULT_CODE_APPOINTMENT_CONFIRMED);
    }
}
