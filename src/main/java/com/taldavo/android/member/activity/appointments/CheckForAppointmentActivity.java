/*
 * Acts as an entry screen that decides where the member goes first. On a fresh start it adds two
 * fragments with no UI: one fetches member updates and reports back through the
 * OnMemberUpdatesListener callbacks, the other is a push-token responder. Both callbacks funnel
 * into startHomePage, which either opens an appointment for the first pending reminder, marking it
 * handled in MemberAppData, or falls back to the practice providers screen. It then finishes this
 * activity so it does not stay in the back stack.
 */
package com.taldavo.android.member.activity.appointments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.MemberUpdates;
import com.taldavo.android.member.fragment.MemberUpdatesResponderFragment;
import com.taldavo.android.member.fragment.PushTokenResponderFragment;
import com.taldavo.android.member.util.LogUtil;

import java.util.List;

/**
 * Launch screen that checks whether an appointment is available for the member.
 * <p/>
 * It routes the member either to the first available appointment or to the practice providers screen.
 *
 * @see MemberAppData
 */
public class CheckForAppointmentActivity extends BaseApplicationFragmentActivity implements MemberUpdatesResponderFragment.OnMemberUpdatesListener {
    /**
     * Tags under which the fragment manager stores the UI-less responder fragments added in
     * onCreate.
     */
    private static final String PUSH_TOKEN_RESPONDER_TAG = "PushTokenResponderFragment";
    private static final String MEMBER_UPDATES_RESPONDER_TAG = "MemberUpdatesResponder";
    private static final String LOG_TAG = CheckForAppointmentActivity.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
        }
        setContentView(R.layout.start_appointment);
        // The responders are added only on a fresh start; after a configuration change the
        // fragment manager restores the existing ones, so adding them again would create second
        // instances.
        if (savedInstanceState == null) {

            // Go ask the MemberUpdates webservice if there is an available appointment.
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final MemberUpdatesResponderFragment responder = new MemberUpdatesResponderFragment();
            ft.add(responder, MEMBER_UPDATES_RESPONDER_TAG);
            final Fragment pushTokenResponder = PushTokenResponderFragment.newInstance();
            ft.add(pushTokenResponder, PUSH_TOKEN_RESPONDER_TAG);
            // Both fragments are added without a container view, so neither appears on screen.
            ft.commit();
        }
    }

    @Override // MemberUpdatesResponderFragment.OnMemberUpdatesListener
    public void onMemberUpdates(final MemberUpdates memberUpdates) {
        // The reminder list may be null or empty; startHomePage sends both cases to the providers
        // screen.
        startHomePage(memberUpdates.getAppointmentReminders());
    }

    @Override // MemberUpdatesResponderFragment.OnMemberUpdatesListener
    public void onMemberUpdatesError() {
        LogUtil.e(LOG_TAG, "error trying to get memberUpdates");
        // A failed fetch is treated like having no reminders, so the member still moves on to the
        // practice providers screen instead of staying here.
        startHomePage(null);
    }

    // This either launches the StartAppointmentActivity (for the first reminder's engagement) or the ShowPracticeProvidersActivity.
    private void startHomePage(final List<AppointmentReminder> appointmentReminders) {
        final Intent intent;
        if (appointmentReminders != null && !appointmentReminders.isEmpty()) {
            // Only the first reminder is used: with three reminders, the second and third are
            // neither opened nor marked handled here.
            final AppointmentReminder reminder = appointmentReminders.get(0);
            final MemberAppData memberAppData = MemberAppData.getInstance();
            memberAppData.addAppointmentReminderToHandledList(reminder);
            final String engagementId = reminder.getEngagementId().getEncryptedId();
            // The engagement id is passed in its encrypted form, and the false flag is handed to
            // StartAppointmentActivity as is.
            intent = StartAppointmentActivity.makeIntent(this, engagementId, false);
        } else {
            intent = ShowPracticeProvidersActivity.makeIntent(this, null);
        }
        startActivity(intent);
        // Finishing removes this launch screen from the back stack, so Back from the next screen
        // does not return here.
        finish();
    }
}
