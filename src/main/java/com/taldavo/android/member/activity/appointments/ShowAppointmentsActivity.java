package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.appointments.Appointments;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.AppointmentResponderFragment;
import com.taldavo.android.member.fragment.AppointmentsResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * Display a list of a member's appointments and their details if possible. Derives from
 * {@link AbsMenuDrawerActivity} which indicates this activity will have a slide-out menu of common options
 * for the mobile app.
 *
 */
public class ShowAppointmentsActivity extends AbsMenuDrawerActivity implements AppointmentsResponderFragment.OnAppointmentsUpdatedListener,
        AppointmentResponderFragment.OnAppointmentUpdatedListener, MemberUpdatesPollingResponderFragment.OnMemberUpdatesPollingListener,
        OnStartAppointmentClickListener {
    private static final String APPOINTMENT = "appointment";        // member's appointment
    private static final String REFRESH_ON_RESUME = "refreshOnResume";      // should refresh on resume
    private static final String APPOINTMENTS_RESPONDER_TAG = "AppointmentsResponder";   // tag for appointments responder fragment
    private static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponder";   // tag for appointment responder fragment
    private static final String FROM_EMAIL_LINK = "fromEmailLink";

    protected static final String LOG_TAG = ShowAppointmentsActivity.class.getName();   // tag for LogCat

    Appointment appointment;            // current appointment or null of none
    boolean refreshOnResume = false;    // true if we need to refresh the list when resuming
    boolean showingDetails = false;     // indicates if we are showing appointment details (on larger form factors)
    boolean fromEmailLink; // indicates if shown from an email link

    /**
     * Return an intent that can be used to start this activity.
     * @param context Context of the calling activity
     * @param appointment Appointment to show (may be null)
     * @param fromEmailLink indicates if shown from an email link
     * @return Intent that can be used to start this activity
     */
    public static Intent makeIntent(final Context context, final Appointment appointment, final boolean fromEmailLink) {
        Intent intent = new Intent(context, ShowAppointmentsActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
        return intent;
    }

    /**
     * When created get our current appointment (if any); if there is no account begin the login
     * process. A {@link com.taldavo.android.member.fragment.AppointmentsResponderFragment} is added to this activity so we can make a call
     * to the mobile server to get the member's appointments. If there is saved state restore whether
     * a refresh is needed.
     * @param savedInstanceState state from the prior instance of this activity
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on every creation, before the account check, so it also holds when login is
        // requested below.
        isReauthenticationRequired = true;

        // check for account
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // Both the device token and the account key are required. Without either, no layout is set
        // and no responders are added; the login flow takes over.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        } else {

            setContentView(R.layout.show_appointments);

            // get the appointment and email link indicator from the intent
            final Intent intent = getIntent();
            appointment = intent.getParcelableExtra(APPOINTMENT);
            fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);
            // Null checks are needed because only the dual-pane layout has the details frame. The
            // list fragment also uses the presence of that frame to decide dualPane.
            if (appointment == null) {
                // we aren't showing any appointment so hide the appointment details layout and show the no
                // appointment details layout.
                View appointmentInfoFrame = findViewById(R.id.appointment_details);
                if (appointmentInfoFrame != null) {
                    appointmentInfoFrame.setVisibility(View.GONE);
                }
                View noAppointmentInfo = findViewById(R.id.no_appointment_details);
                if (noAppointmentInfo != null) {
                    noAppointmentInfo.setVisibility(View.VISIBLE);
                }
            }

            // During startup we may need to create our "responder" fragments that will actually make the calls to the
            // mobile server.
            if (savedInstanceState == null) {
                // no saved state so new activity...

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // find the appointment list fragment and clear the current list (if any)
                AppointmentListFragment listFragment = (AppointmentListFragment)
                        fm.findFragmentById(R.id.appointments);
                // The list fragment is expected in every layout variant. Its adapter is built in
                // its onActivityCreated, so it may still be null here.
                AppointmentsArrayAdapter appointmentsArrayAdapter = (AppointmentsArrayAdapter)listFragment.getListAdapter();
                if (appointmentsArrayAdapter != null) {
                    appointmentsArrayAdapter.clear();
                }

                // add AppointmentsResponderFragment to make the call to get appointments from the mobile server
                AppointmentsResponderFragment responder = AppointmentsResponderFragment.newInstance();
                ft.add(responder, APPOINTMENTS_RESPONDER_TAG);

                // add MemberUpdatesPollingResponderFragment to check for appointment updates
                MemberUpdatesPollingResponderFragment memberUpdatesResponderFragment = new MemberUpdatesPollingResponderFragment();
                // This tag is a literal rather than a constant, and refreshAppointments never
                // replaces this responder.
                ft.add(memberUpdatesResponderFragment, "memberUpdatesPollingResponder");

                // don't add to back stack
                ft.commit();

                // The responder just added already fetches the list, so no extra refresh is needed
                // on resume.
                refreshOnResume = false;
            }
            else {
                // rotated screen - remember whether we needed a refresh...
                refreshOnResume = savedInstanceState.getBoolean(REFRESH_ON_RESUME);
            }
        }
    }

    /**
     * Resume this activity and confirm that we still have an account - if not start to log in again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(LOG_TAG, "Executing onResume");

        // after getting focus again confirm that we still have an account (we may have been logged out)
        final MemberAppData memberAppData = MemberAppData.getInstance();
        if (memberAppData.getAccountKey() == null) {
            requestLogin(false);
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * After resuming fragments check if we need to refresh the appointment list.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // This runs after fragments are resumed so the list fragment is available. The flag is
        // cleared afterwards, so each START click causes exactly one refresh.
        if (this.refreshOnResume) {
            LogUtil.d(LOG_TAG, "onResume - refreshing appointments");
            refreshAppointments();
            this.refreshOnResume = false;
        }
    }

    /**
     * The back button is handled by {@link #onBackPressedWithMenuDrawer()} rather than the super class.
     * @return false to indicate we don't want to interpret the back button event
     */
    @Override
    public boolean allowSuperOnBackPressed() {
        return false;
    }

    /**
     * Clicking on the back button returns to the practice list.
     */
    @Override
    public void onBackPressedWithMenuDrawer() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");
        // CLEAR_TOP plus finish() returns to an existing practice list instead of stacking a new
        // one on top.
        Intent intent = ShowPracticeProvidersActivity.makeIntent(this, null);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * After returning from another activity be sure to refresh our appointments list(s).
     * @param requestCode request code as sent
     * @param resultCode result code from activity returning
     * @param data data provided by activity returning
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogUtil.d(LOG_TAG, "onActivityResult - refresh appointment list");
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fm = getSupportFragmentManager();
        AppointmentListFragment listFragment = (AppointmentListFragment)
                fm.findFragmentById(R.id.appointments);
        if (listFragment != null) {
            // -1 means no row is highlighted. updateAppointments sets the position again if the
            // current appointment is still in the refreshed list.
            listFragment.currentCheckPosition = -1;
        }

        refreshAppointments();
    }

    /**
     * Be sure to save whether we need a refresh.
     * @param outState bundle that will be passed in to {@link #onCreate(android.os.Bundle)}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a rotation between a START click and the next resume still triggers the
        // pending refresh.
        outState.putBoolean(REFRESH_ON_RESUME, this.refreshOnResume);
    }

    /**
     * When we click on the START button we want to refresh the list the next time fragments are resumed.
     */
    @Override
    public void onStartAppointmentClicked() {
        this.refreshOnResume = true;
    }

    /**
     * Refresh the appointment listing by building and {@link com.taldavo.android.member.fragment.AppointmentsResponderFragment} and using it to
     * make a call to the mobile server to get the current appointment list. Remove any prior call.
     */
    public void refreshAppointments() {
        // remove any existing responder and start a new one...
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The old responder is removed and a new one added under the same tag in one transaction.
        // This keeps at most one appointments responder and starts a fresh server call each time.
        Fragment responder = fm.findFragmentByTag(APPOINTMENTS_RESPONDER_TAG);
        if (responder != null) {
            ft.remove(responder);
        }
        responder = AppointmentsResponderFragment.newInstance();
        ft.add(responder, APPOINTMENTS_RESPONDER_TAG);
        // This can run after state has been saved, for example from onActivityResult or polling
        // callbacks. A plain commit() would throw IllegalStateException there.
        ft.commitAllowingStateLoss();
    }

    /**
     * Process a list of new appointments from the mobile server (see {@link com.taldavo.android.member.fragment.AppointmentsResponderFragment}.
     * Refresh
     * the appointment list and update the UI.
     * @param appointments new list of appointments for the member
     */
    @Override
    public void onAppointmentsUpdated(final Appointments appointments) {
        MemberAppData memberAppData = MemberAppData.getInstance();

        FragmentManager fm = getSupportFragmentManager();
        AppointmentListFragment listFragment = (AppointmentListFragment)
                fm.findFragmentById(R.id.appointments);

        // remember the selected appointment
        if (appointment != null) {
            listFragment.currentAppointment = appointment;
        }
        // A null appointment array counts as zero appointments.
        if (appointments.getAppointments() != null) {
            memberAppData.setAppointmentCount(appointments.getAppointments().length);
        } else {
            memberAppData.setAppointmentCount(0);
        }
        // Must run after the activity's appointment has been handed over, because the update may
        // open details for it.
        listFragment.updateAppointments(appointments);

        // update action bar
        supportInvalidateOptionsMenu();
    }

    /**
     * Re-retrieves the appointment from the mobile server.
     * @param appointment appointment to refresh
     */
    void refreshAppointment(final Appointment appointment) {
        String engagementId = appointment.getEngagementId().getEncryptedId();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Same replace-by-tag pattern as refreshAppointments, so one single-appointment request is
        // active at a time.
        Fragment responder = fm.findFragmentByTag(APPOINTMENT_RESPONDER_TAG);
        if (responder != null) {
            ft.remove(responder);
        }
        // Used when the selected appointment is missing from the refreshed list, to fetch it by
        // its encrypted engagement id.
        AppointmentResponderFragment appointmentResponder = AppointmentResponderFragment.newInstance(engagementId);
        ft.add(appointmentResponder, APPOINTMENT_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Display the details of the updated appointment.
     * @param updatedAppointment Updated Appointment
     */
    @Override
    public void onAppointmentUpdated(final Appointment updatedAppointment) {
        String engagementId = updatedAppointment.getEngagementId().getEncryptedId();
        LogUtil.d(LOG_TAG, "retrieved appointment for engagemetId=" + engagementId);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        View noDetailsView = findViewById(R.id.no_appointment_details);
        if (noDetailsView != null) {
            noDetailsView.setVisibility(View.GONE);
        }
        // No null check here. The only request for this callback comes from refreshAppointment,
        // which is reached from the dual-pane branch of updateAppointments, where this frame
        // exists.
        findViewById(R.id.appointment_details).setVisibility(View.VISIBLE);


        // just display details
        ShowAppointmentDetailActivity.AppointmentFragment details =
                ShowAppointmentDetailActivity.AppointmentFragment.newInstance(-1, updatedAppointment, fromEmailLink);
        ft.replace(R.id.appointment_details, details);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commitAllowingStateLoss();
    }

    /**
     * There was an error refreshing the current appointment.
     */
    @Override
    public void onAppointmentError() {
        String engagementId = appointment != null ? appointment.getEngagementId().getEncryptedId() : null;
        LogUtil.e(LOG_TAG, "error trying to get appointment for engagemetId=" + engagementId);
        clearDetails();
    }

    /**
     * Show the details of the provided appointment.
     * @param listView appointment list view
     * @param appointment currently clicked appointment
     */
    public void showDetails(final ListView listView, final Appointment appointment) {
        showingDetails = true;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        AppointmentListFragment listFragment = (AppointmentListFragment)
                fm.findFragmentById(R.id.appointments);

        // The email-link indicator survives only when the same appointment (matched by persistent
        // id) is shown again. Any other selection, or no previous appointment, drops it.
        if (this.appointment == null ||
                !this.appointment.getEngagementId().getPersistentId().equals(appointment.getEngagementId().getPersistentId())) {
            fromEmailLink = false;
        }

        // Dual pane replaces the details fragment beside the list. Single pane launches the detail
        // activity for a result, so onActivityResult refreshes the list on return.
        if (listFragment.dualPane) {
            this.appointment = appointment;
            View noDetailsView = findViewById(R.id.no_appointment_details);
            if (noDetailsView != null) {
                noDetailsView.setVisibility(View.GONE);
            }

            // we display both the list of appointments and the selected appointment's details
            View appointmentInfoFrame = findViewById(R.id.appointment_details);
            appointmentInfoFrame.setVisibility(View.VISIBLE);
            ShowAppointmentDetailActivity.AppointmentFragment details =
                    ShowAppointmentDetailActivity.AppointmentFragment.newInstance(listFragment.currentCheckPosition, appointment, fromEmailLink);
            ft.replace(R.id.appointment_details, details);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        } else {
            // we have to start a new activity to display appointment details - the current activity will
            // still show the list of appointments
            Intent intent = ShowAppointmentDetailActivity.makeIntent(this, appointment, fromEmailLink);
            startActivityForResult(intent, 0);
            // Cleared so that returning to the list does not treat this appointment as still
            // selected.
            this.appointment = null;
            fromEmailLink = false;
        }
        // In single pane the transaction is empty and committing it has no effect.
        ft.commitAllowingStateLoss();
    }

    /**
     * Clear all appointment details from the appointment listing.
     */
    public void clearDetails() {
        showingDetails = false;
        this.appointment = null;
        fromEmailLink = false;
        FragmentManager fm = getSupportFragmentManager();
        AppointmentListFragment listFragment = (AppointmentListFragment)
                fm.findFragmentById(R.id.appointments);
        // Selection and detail fragments exist only in dual pane. The fields above are reset in
        // both modes.
        if (listFragment.dualPane) {
            listFragment.clearSelection();
            Fragment appointmentInfoFragment = fm.findFragmentById(R.id.appointment_details);
            FragmentTransaction ft = fm.beginTransaction();
            if (appointmentInfoFragment != null) {
                ft.remove(appointmentInfoFragment);
            }
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Show the no appointment message in place of any selected appoinment details.
     */
    public void showNoDetails() {
        LogUtil.d(LOG_TAG, "Show no details");
        showingDetails = false;
        // clearDetails also removes the detail fragment and the row highlight; the frames are then
        // swapped to the "no details" view.
        this.clearDetails();
        View appointmentInfoFrame = findViewById(R.id.appointment_details);
        if (appointmentInfoFrame != null) {
            appointmentInfoFrame.setVisibility(View.GONE);
        }
        View noAppointmentInfo = findViewById(R.id.no_appointment_details);
        if (noAppointmentInfo != null) {
            noAppointmentInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return whether the supplied AppointmentReminder should be shown.
     * @param appointmentReminder Appointment Reminder
     * @return true if the appointment reminder should be shown
     */
    @Override
    public boolean canShowAppointmentReminder(final AppointmentReminder appointmentReminder) {
        LogUtil.d(LOG_TAG, "canShowAppointmentReminder called");
        FragmentManager fm = getSupportFragmentManager();
        AppointmentListFragment listFragment = (AppointmentListFragment)
                fm.findFragmentById(R.id.appointments);
        // The reminder is compared with the list fragment's selection, not with this activity's
        // appointment field.
        String reminderPersistentId = appointmentReminder.getEngagementId().getPersistentId();
        Appointment appointment = listFragment.currentAppointment;
        // The reminder is hidden only when details are showing for the same appointment and its
        // check-in status is not EARLY. For example, details showing appointment A give: a
        // reminder for A is hidden unless A is EARLY; a reminder for B is shown.
        return !showingDetails ||
                (appointment == null || !appointment.getEngagementId().getPersistentId().equals(reminderPersistentId)) ||
                (appointment.getCheckInStatus() == Appointment.CheckInStatus.EARLY);
    }

    /**
     * An appointment reminder was dismissed - we need to refresh the list.
     */
    @Override
    public void onAppointmentReminderDismissed() {
        LogUtil.d(LOG_TAG, "onAppointmentReminderDismissed called");
        refreshAppointments();
    }

    /**
     * Refresh the appointment list.
     * @param appointmentsTimestamp appointments modified time stamp
     */
    @Override
    public void onAppointmentsModified(final long appointmentsTimestamp) {
        LogUtil.d(LOG_TAG, "onAppointmentsModified called");
        // Any modification timestamp triggers a full list reload; the value is not compared with
        // earlier ones.
        refreshAppointments();
    }

    /**
     * Not currently needed - pass to super class.
     * @param item clicked menu item
     * @return result from the super class
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * "ArrayAdapter" that we use to display appointment information in the appointment list.
     */
    public static class AppointmentsArrayAdapter extends ArrayAdapter<Appointment> {

        /**
         * Construct the AppointmentsArrayAdapter.
         * @param ctx context used to access the layouts defining this appointment menu item
         * @param menu_layout_id the resource identifier of the layout file to inflate into a view and
         *                       return.
         * @param menu_item_id   the id of the default text view within the layout.
         */
        private AppointmentsArrayAdapter(final Context ctx, final int menu_layout_id, final int menu_item_id) {
            // Private, so only the enclosing class, in practice AppointmentListFragment, creates
            // it.
            super(ctx, menu_layout_id, menu_item_id);
        }

        /**
         * Return the rendered view for the appointment.
         * @param position layout position
         * @param convertView current view if any
         * @param parent view parent
         * @return rendered view for the requested item
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // super.getView inflates or reuses the row and fills the "when" text with toString().
            // That text is overwritten just below.
            View result = super.getView(position, convertView, parent);
            TextView nameTV = (TextView)result.findViewById(R.id.appointments_menu_item_when);
            TextView withTV = (TextView)result.findViewById(R.id.appointments_menu_item_with);
            TextView forDependentTV = (TextView)result.findViewById(R.id.appointments_menu_item_forDependent);
            Appointment appointment = getItem(position);
            // The scheduled start is in epoch milliseconds and is formatted in the member's time
            // zone, not the device's.
            Date startTimestamp = new Date(appointment.getScheduledStartTimestamp());
            String dateFormatString = getContext().getString(R.string.appointments_list_startDateTime);
            String startDateText = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()),
                    dateFormatString, startTimestamp);
            nameTV.setText(startDateText);
            String withText;
            Provider provider = appointment.getProvider();
            // With a provider, the row shows the provider's name and the provider's specialty.
            // Without one, it uses the appointment's specialty. Both specialties are dereferenced
            // without null checks.
            if (provider != null) {
                String withFormatString = getContext().getString(R.string.appointments_list_with_provider);
                withText = Utils.formatMessage(getContext(), withFormatString,
                        provider.getFirstName(), provider.getLastName(), provider.getSpecialty().getTitle());
            } else {
                withText = appointment.getSpecialty().getTitle();
            }
            withTV.setText(withText);
            String forText;
            Dependent dependent = appointment.getDependent();
            if (dependent != null) {
                // Visibility is set in both branches because recycled rows may carry the previous
                // state.
                forDependentTV.setVisibility(View.VISIBLE);
                String name = Utils.getFullName(getContext(), dependent.getFirstName(),
                        dependent.getMiddleInitial(), dependent.getLastName());
                String forFormatString = getContext().getString(R.string.appointments_list_for);
                forText = Utils.formatMessage(getContext(), forFormatString, name);
                forDependentTV.setText(forText);
            } else {
                forDependentTV.setVisibility(View.GONE);
            }

            // If currently selected appointment, then change text background color
            final FragmentManager fm = ((ShowAppointmentsActivity)getContext()).getSupportFragmentManager();
            final AppointmentListFragment listFragment = (AppointmentListFragment) fm.findFragmentById(R.id.appointments);
            // The highlight follows currentCheckPosition. -1 matches no row.
            if (listFragment.currentCheckPosition == position) {
                result.setBackgroundResource(R.drawable.bg_provider_selected);
            } else {
                result.setBackgroundResource(R.drawable.bg_provider_unselected);
            }
            return result;
        }
    }

    /**
     * We don't simply use a {@link android.app.ListActivity} to display the list of appointments
     * because we also want the control that the {@link Fragment} class provides as well.
     */
    public static class AppointmentListFragment extends ListFragment {
        protected static final String TAG = "AppointmentListFragment";              // tag for log cat
        protected static final String CURRENT_CHOICE = "curChoice";                 // tag for appointment position
        protected static final String CURRENT_APOINTMENT = "curAppointment";        // tag for selected appointment

        /**
         * -1 means no selection.
         */
        int currentCheckPosition = -1;  // appointment position that is selected
        Appointment currentAppointment; // currently selected appointment

        // true if we are being displayed with other fragments (i.e. the Appointment Details fragment)
        boolean dualPane;
        ShowAppointmentsActivity activity;      // activity displaying ourself

        /**
         * Create the fragment.
         * @param savedInstanceState app data from the prior instance of this activity
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            // This fragment can only be attached to ShowAppointmentsActivity; any other activity
            // causes a ClassCastException.
            this.activity = (ShowAppointmentsActivity)activity;
        }

        /**
         * When created get the saved bundle if any and set it up appropraitely.
         * @param savedInstanceState state from the prior instance of this activity
         */
        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Populate list with our appointments adapter.
            final AppointmentsArrayAdapter adapater = new AppointmentsArrayAdapter(getActivity(),
                    R.layout.appointments_menu_item, R.id.appointments_menu_item_when);
            setListAdapter(adapater);

            final View appointmentDetailsFrame = getActivity().findViewById(R.id.appointment_details);
            dualPane = (appointmentDetailsFrame != null);

            if (savedInstanceState != null) {
                // Restore last state for checked position.
                this.currentCheckPosition = savedInstanceState.getInt(CURRENT_CHOICE, -1);
                this.currentAppointment = savedInstanceState.getParcelable(CURRENT_APOINTMENT);
            }

            // Single choice mode; the visible highlight is drawn by the adapter from
            // currentCheckPosition.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        /**
         * These is effectively the content view for our list fragment.
         * @param inflater layout inflater
         * @param container view group container
         * @param savedInstanceState save state of the prior activity if any
         * @return our content VIEW
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View v = inflater.inflate(R.layout.appointments, container, false);
            return v;
        }

        /**
         * Save the currently selected position and appointment.
         * @param outState current bundle of app data
         */
        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(CURRENT_CHOICE, currentCheckPosition);
            outState.putParcelable(CURRENT_APOINTMENT, currentAppointment);
        }

        /**
         * Item was clicked - show the appointment details.
         * @param position position of the item that was clicked
         */
        @Override
        public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
            AppointmentsArrayAdapter appointmentsArrayAdapter = (AppointmentsArrayAdapter)getListAdapter();
            // Both fields are set before showDetails, which reads currentCheckPosition for the
            // details fragment.
            currentAppointment = appointmentsArrayAdapter.getItem(position);
            currentCheckPosition = position;
            activity.showDetails(listView, currentAppointment);
            // Redraws rows so the adapter moves the highlight to the new position.
            getListView().invalidateViews();
        }

        /**
         * Clear the current selection of appointment items.
         */
        public void clearSelection() {
            // Only the position is cleared; currentAppointment is kept.
            currentCheckPosition = -1;
            AppointmentsArrayAdapter appointmentsArrayAdapter = (AppointmentsArrayAdapter)getListAdapter();
            appointmentsArrayAdapter.notifyDataSetChanged();
        }

        /**
         * Update the list of appointments - we check if any of the current appointments match thw newly
         * updated ones and update the display.
         * @param appointments new list of appointments for the member
         */
        public void updateAppointments(final Appointments appointments) {
            AppointmentsArrayAdapter appointmentsArrayAdapter = (AppointmentsArrayAdapter)getListAdapter();
            // The list is rebuilt from scratch. The selection is restored by persistent id, not by
            // position, because positions may shift.
            appointmentsArrayAdapter.clear();
            this.currentCheckPosition = -1;
            String currentApptPersisentId = null;
            if (this.currentAppointment != null) {
                currentApptPersisentId = this.currentAppointment.getEngagementId().getPersistentId();
            }

            int position = 0;
            if (appointments.getAppointments() != null) {
                for (Appointment appointment : appointments.getAppointments()) {
                    appointmentsArrayAdapter.add(appointment);
                    String apptPersisentId = appointment.getEngagementId().getPersistentId();
                    // equals(null) is false, so nothing matches when there is no current
                    // appointment. With duplicate ids the last match wins. On a match the stored
                    // appointment is replaced with the newer instance from the server.
                    if (apptPersisentId.equals(currentApptPersisentId)) {
                        currentCheckPosition = position;
                        this.currentAppointment = appointment;
                    }
                    position++;
                }
            }

            View emptyView = getView().findViewById(R.id.appointments_empty);
            View promptView = getView().findViewById(R.id.appointments_prompt);
            View promptSeparator = getView().findViewById(R.id.appointments_prompt_separator);

            if (appointmentsArrayAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                promptView.setVisibility(View.GONE);
                promptSeparator.setVisibility(View.GONE);

                // In dual pane the no-appointments image is hidden even when the list is empty.
                if (dualPane) {
                    View noAppointmentsImage = getView().findViewById(R.id.appointments_no_appointments_iv);
                    if (noAppointmentsImage != null) {
                        noAppointmentsImage.setVisibility(View.GONE);
                    }
                }
            }
            else {
                emptyView.setVisibility(View.GONE);
                promptView.setVisibility(View.VISIBLE);
                promptSeparator.setVisibility(View.VISIBLE);
            }


            // activity is null until onAttach. Details follow the list only in dual pane. A
            // matched selection is reshown. A selection missing from the list (position -1) is
            // fetched on its own. With no selection the "no details" view is shown.
            if (this.activity != null && this.dualPane) {
                if (currentAppointment != null) {
                    if (currentCheckPosition == -1) {
                        this.activity.refreshAppointment(currentAppointment);
                    } else {
                        this.activity.showDetails(this.getListView(), currentAppointment);
                    }
                } else {
                    this.activity.showNoDetails();
                }
            }
        }

    }

}
