/*
 * Shows the screen where a member confirms an appointment request and hands the finished request
 * to the host activity. newInstance packs the practice, provider, date and dependents into
 * arguments, and onCreateView unpacks them into fields before building the date banner, the list
 * of who the visit is for, the phone field and the reminder spinner. Submitting checks that a
 * phone number was entered, then passes the checked person, phone number and reminder minutes to
 * the host's AppointmentRequestListener. Dependents added through a separate activity come back
 * through onActivityResult and are appended to the list. They are saved with the checked row so
 * the list can be rebuilt in the same order after recreation.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.ReminderOption;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Request Appointment Fragment
 */
public class RequestAppointmentFragment extends TrackingFragment {

    /**
     * The first four keys name the arguments written by newInstance; the last two name the saved
     * instance state written in onSaveInstanceState.
     */
    private static final String KEY_PRACTICE = "Appointments:Practice";
    private static final String KEY_PROVIDER = "Appointments:Provider";
    private static final String KEY_DEPENDENTS = "Appointments:Dependents";
    private static final String KEY_APPOINTMENT_DATES = "Appointments:Dates";
    /**
     * Both saved-state keys are read back only in setUpDependentsLayout, and only when a saved
     * Bundle exists.
     */
    private static final String KEY_RECENTLY_ADDED_DEPENDENTS = "Appointments:RecentlyAddedDependents";
    private static final String KEY_CHECKED_DEPENDENT = "Appointments:CheckedDependent";

    private Provider provider;
    private Dependents dependents;
    private Calendar appointmentDate;
    private AppointmentViewHolder holder;
    private DependentsAdapter dependentsAdapter;
    /**
     * Holds dependents added while this screen was open. They are not in the arguments, so they
     * must be saved and re-added after recreation; null until the first one arrives.
     */
    private ArrayList<Dependent> recentlyAddedDependents;

    /**
     * The Calendar goes in as a Serializable and is cast back in onCreateView; the other three
     * values are Parcelables.
     */
    public static RequestAppointmentFragment newInstance(Practice practice, Provider provider,
                                                         Calendar appointmentDate, Dependents dependents) {
        final RequestAppointmentFragment fragment = new RequestAppointmentFragment();
        final Bundle args = new Bundle();
        args.putParcelable(KEY_PRACTICE, practice);
        args.putParcelable(KEY_PROVIDER, provider);
        args.putParcelable(KEY_DEPENDENTS, dependents);
        args.putSerializable(KEY_APPOINTMENT_DATES, appointmentDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.request_appointment, container, false);
        holder = new AppointmentViewHolder(view);

        final Bundle arguments = getArguments();
        // The practice is kept only as a local final because the submit listener below captures
        // it; the other values go into fields.
        final Practice practice = getArguments().getParcelable(KEY_PRACTICE);
        provider = arguments.getParcelable(KEY_PROVIDER);
        dependents = arguments.getParcelable(KEY_DEPENDENTS);
        appointmentDate = (Calendar) arguments.getSerializable(KEY_APPOINTMENT_DATES);

        // Order matters: the banner needs provider and appointmentDate, and the dependents list
        // needs dependents and holder, so all of them are read first.
        setupTopBanner();
        setUpDependentsLayout(view, savedInstanceState);
        // The formatting watcher is attached before the default number is set, so the prefilled
        // number is formatted as well.
        holder.phoneNumberView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // On recreation the EditText restores the user's own text, so the stored member number is
        // filled in only on first creation.
        if (savedInstanceState == null) {
            holder.phoneNumberView.setText(MemberAppData.getInstance().getMemberInfo().getPhoneNumber());
        }
        holder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String phoneNumber = holder.phoneNumberView.getText().toString();
                if (TextUtils.isEmpty(phoneNumber)) {
                    holder.phoneNumberView.setError(getString(R.string.appointment_error_phone_text));
                } else {
                    AppointmentRequestListener listener = getActivityListener();
                    if (listener != null) {
                        final int position = holder.dependentsContainer.getCheckedItemPosition();
                        // Row 0 is the member, so null means the request is for the member. A
                        // position of -1, returned when no row is checked, also yields null.
                        final Dependent dependent = position > 0 ? dependentsAdapter.getItem(position) : null;
                        int reminderMinutes = 0;
                        ReminderOption reminderOption = (ReminderOption) holder.reminderSpinner.getSelectedItem();
                        // When no reminder is selected the request carries 0 minutes.
                        if (reminderOption != null) reminderMinutes = reminderOption.getMinutes();
                        listener.sendAppointmentRequest(practice, dependent, appointmentDate, provider, phoneNumber, reminderMinutes);
                    } else {
                        // Reached when the host activity is missing or does not implement the
                        // listener.
                        showErrorDialog(R.string.appointment_error_unknown_text);
                    }
                }
            }
        });

        // The spinner's selection is read only when submit is clicked, so building it after the
        // click listener is fine.
        setupReminderSpinner();

        return view;
    }

    private void setupTopBanner() {
        final Date appointmentDateTime = appointmentDate.getTime();
        final String date = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()),
                getString(R.string.appointment_details_startDate_banner), appointmentDateTime);
        // Upper-cases the first character only; an empty formatted date would make substring
        // throw.
        final String formattedDate = date.substring(0, 1).toUpperCase() + date.substring(1);
        final String formattedTime = Utils.formatMessageTimeZone(getContext(),
                Utils.getMemberTimeZone(getContext()),
                getString(R.string.appointment_details_startTime), appointmentDateTime);

        final String at = getString(R.string.request_appointment_banner_at);
        final String combinedDate = formattedDate + at + formattedTime;
        final SpannableString spannableDate = new SpannableString(combinedDate);
        // The span covers exactly the connector text. For example, a 12-character date and a
        // 4-character connector give a span from 12 to 16.
        final int spanBegin = formattedDate.length();
        final int spanEnd = spanBegin + at.length();
        int spanFlag = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
        spannableDate.setSpan(new StyleSpan(Typeface.NORMAL), spanBegin, spanEnd, spanFlag);
        // Only the connector is set to normal style and 80 percent size; the date and time keep
        // the view's own styling.
        spannableDate.setSpan(new RelativeSizeSpan(0.8f), spanBegin, spanEnd, spanFlag);

        holder.appointmentDateView.setText(spannableDate);

        // Produces "name, specialty", using the app's supported locale for formatting.
        final String space = String.format(Utils.getSupportedLocale(getContext()), "%s, %s",
                provider.fullName(), provider.getSpecialty());
        holder.providerView.setText(space);
    }

    private void setUpDependentsLayout(final View view, @Nullable final Bundle savedInstanceState) {
        int dependentCheckedPosition = 0;
        // Cleared first so a fresh creation starts with no added dependents; a saved Bundle
        // refills it below.
        recentlyAddedDependents = null;

        if (savedInstanceState != null) {
            dependentCheckedPosition = savedInstanceState.getInt(KEY_CHECKED_DEPENDENT, 0);
            recentlyAddedDependents = savedInstanceState.getParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS);
        }
        boolean dependentsAdded = false;

        // Order sets the row positions: the member is always row 0, then existing dependents, then
        // ones added earlier in this session. The saved checked position is only valid because
        // this order is rebuilt the same way.
        final ArrayList<Dependent> member = new ArrayList<>();
        member.add(dependents.getMember());
        if (!dependents.getExisting().isEmpty()) {
            member.addAll(dependents.getExisting());
            dependentsAdded = true;
        }
        if (recentlyAddedDependents != null) {
            member.addAll(recentlyAddedDependents);
            dependentsAdded = true;
        }

        // The link text switches to "add another" as soon as anyone besides the member is listed.
        if (dependentsAdded) {
            holder.addDependentsView.setText(R.string.appointment_request_addAnotherDependent);
        }

        dependentsAdapter = new DependentsAdapter(view.getContext(), member);
        holder.dependentsContainer.setAdapter(dependentsAdapter);
        // Restores the saved checked row, or checks the member's row 0 by default.
        holder.dependentsContainer.setItemChecked(dependentCheckedPosition, true);
        dependentsAdapter.notifyDataSetChanged();

        ViewUtils.setVisibleOrGone(holder.addDependentsView, dependents.isCanAddDependents());
        holder.dependentsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Marks the tapped row checked, so submit reads it through getCheckedItemPosition.
                holder.dependentsContainer.setItemChecked(position, true);
            }
        });

        holder.addDependentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = AddDependentActivity.makeIntent(getActivity(), false);
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult under CHOOSE_WHO_REQUEST.
                startActivityForResult(intent, Constants.CHOOSE_WHO_REQUEST);
            }
        });
    }

    private void setupReminderSpinner() {
        List<ReminderOption> reminderOptions = MemberAppData.getInstance().getInstallationConfiguration().getReminderOptions();
        int defaultIndex = -1;

        long appointmentTime = appointmentDate.getTimeInMillis();
        long currentTime = System.currentTimeMillis();
        // Integer division truncates. An appointment 90.7 minutes away gives 90, and one already
        // past gives a negative value.
        long timeDifferenceInMinutes = (appointmentTime - currentTime) / (60 * 1000);

        List<ReminderOption> filteredReminderOptions = new ArrayList<>();
        for (ReminderOption reminderOption : reminderOptions) {
            int reminderMinutes = reminderOption.getMinutes();
            // Keeps options that fit before the appointment, plus 0 minutes. With 90 minutes left,
            // options of 0, 15, 60 and 1440 keep 0, 15 and 60.
            if (!(reminderMinutes > timeDifferenceInMinutes) || reminderMinutes == 0) {
                //default selection set to 1 day from appointment time
                if (reminderOption.getLabel().equals(getString(R.string.one_day))) {
                    // Records the index this option will take in the filtered list, since it is
                    // added just after; a later matching label replaces it.
                    defaultIndex = filteredReminderOptions.size();
                }
                filteredReminderOptions.add(reminderOption);
            }
        }

        ReminderSpinnerAdapter reminderAdapter = new ReminderSpinnerAdapter(getActivity(), filteredReminderOptions);
        holder.reminderSpinner.setAdapter(reminderAdapter);
        // An index of -1 means no one-day option was found, so a one-day option in first place is
        // still selected.
        if (defaultIndex >= 0) {
            holder.reminderSpinner.setSelection(defaultIndex);
        } else {
            // Without a one-day option, the last filtered option is selected.
            holder.reminderSpinner.setSelection(filteredReminderOptions.size() - 1);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only session additions and the checked row; the member and existing dependents
        // come back from the arguments.
        outState.putParcelableArrayList(KEY_RECENTLY_ADDED_DEPENDENTS, recentlyAddedDependents);
        outState.putInt(KEY_CHECKED_DEPENDENT, holder.dependentsContainer.getCheckedItemPosition());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == Activity.RESULT_OK) {
            // A missing "dependent" extra is ignored, leaving the list and link text unchanged.
            final Dependent d = data.getParcelableExtra("dependent");
            if (d != null) {
                dependentsAdapter.add(d);
                // The new dependent is appended, so it is the last row and becomes the checked
                // person.
                holder.dependentsContainer.setItemChecked(dependentsAdapter.getCount() - 1, true);
                dependentsAdapter.notifyDataSetChanged();

                if (recentlyAddedDependents == null) {
                    recentlyAddedDependents = new ArrayList<>();
                }
                // Recorded so onSaveInstanceState can keep it and setUpDependentsLayout can append
                // it again after recreation.
                recentlyAddedDependents.add(d);
                holder.addDependentsView.setText(R.string.appointment_request_addAnotherDependent);
            }
        }
    }

    private void showErrorDialog(final int messageId) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        // Builds a single OK-button dialog showing the given message.
        params.buildOneButtonDialog(messageId, R.string.misc_ok, true);
        CustomAlertDialogFragment.showDialog(getActivity(), "appointment_time_error", params, null);
    }

    /**
     * Returns null when the fragment is detached or the host does not implement the listener;
     * submit then shows an error dialog instead of sending.
     */
    private AppointmentRequestListener getActivityListener() {
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && fragmentActivity instanceof AppointmentRequestListener) {
            return (AppointmentRequestListener) fragmentActivity;
        }
        return null;
    }

    public interface AppointmentRequestListener {
        /**
         * A null dependent means the request is for the member.
         */
        void sendAppointmentRequest(Practice practice, Dependent dependentId, Calendar appointmentDate,
                                    Provider provider, String phoneNumber, int reminderMinutes);
    }

    /**
     * Looks up every view once, right after inflation, so later code uses the fields instead of
     * repeated findViewById calls.
     */
    private static class AppointmentViewHolder {

        final TextView appointmentDateView;
        final TextView providerView;
        final ListView dependentsContainer;
        final TextView addDependentsView;
        final EditText phoneNumberView;
        final View submitButton;
        final Spinner reminderSpinner;

        public AppointmentViewHolder(View containerView) {
            appointmentDateView = (TextView) containerView.findViewById(R.id.request_appointment_date);
            providerView = (TextView) containerView.findViewById(R.id.request_appointment_provider);
            dependentsContainer = (ListView) containerView.findViewById(R.id.request_appointment_dependentsView);
            addDependentsView = (TextView) containerView.findViewById(R.id.request_appointment_addDependent);
            phoneNumberView = (EditText) containerView.findViewById(R.id.request_appointment_phone_number);
            submitButton = containerView.findViewById(R.id.request_appointment_submit);
            reminderSpinner = (Spinner) containerView.findViewById(R.id.request_appointment_reminder_spinner);
        }
    }

    /**
     * The closed spinner uses the app's own layout, whose root must be a TextView, while drop-down
     * rows use the platform layout's text1; both show the option label.
     */
    private static class ReminderSpinnerAdapter extends ArrayAdapter<ReminderOption> {

        public ReminderSpinnerAdapter(Context context, List<ReminderOption> reminderOptions) {
            super(context, android.R.layout.simple_spinner_dropdown_item, reminderOptions);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View dropDownView = super.getDropDownView(position, convertView, parent);
            final TextView textView = (TextView) dropDownView.findViewById(android.R.id.text1);
            bindPositionToView(position, textView);
            return dropDownView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when given one and inflates only when there is none.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.request_appointment_reminder, parent, false);
            }

            final TextView textView = (TextView) convertView;
            bindPositionToView(position, textView);
            return convertView;
        }

        private void bindPositionToView(int position, final TextView textView) {
            final ReminderOption reminderOption = getItem(position);
            textView.setText(reminderOption.getLabel());
        }
    }

    /**
     * Each row shows "me" for row 0, a dependent's name with an optional birth date, or an
     * add-dependent prompt for id-less entries.
     */
    private static class DependentsAdapter extends ArrayAdapter<Dependent> {

        public DependentsAdapter(final Context context, final List<Dependent> list) {
            super(context, R.layout.dependents_menu_item, list);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;
            if (convertView == null) {
                // The row layout used here is inflated directly; the resource passed to the
                // constructor is not used by this method.
                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.choose_who_menu_item, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Dependent dependent = getItem(position);
            // An id-less entry at row 1 is shown as the first "add dependent" prompt, and one
            // further down as "add another", both without a check mark.
            if (position == 1 && dependent.getId() == null) {
                holder.check.setVisibility(View.GONE);
                holder.name.setText(R.string.choose_who_add_dependent);
                holder.dateOfBirth.setText("");
            } else if (position > 1 && dependent.getId() == null) {
                holder.check.setVisibility(View.GONE);
                holder.name.setText(R.string.choose_who_add_another);
                holder.dateOfBirth.setText("");
            } else {
                // Rows are recycled, so every branch sets check visibility, name text and date
                // text so nothing stale carries over.
                holder.check.setVisibility(View.VISIBLE);
                if (position == 0) {
                    holder.name.setText(R.string.choose_who_me);
                } else {
                    holder.name.setText(dependent.getFullName(
                            MemberAppData.getInstance().getInstallationConfiguration()
                                    .isShowMiddleInitialOnEnrollment()));
                }
                // The name's vertical centering is switched on or off to match whether a birth
                // date line is shown; adding the rule with 0 removes it.
                final RelativeLayout.LayoutParams namelp = (RelativeLayout.LayoutParams)
                        holder.name.getLayoutParams();
                // The member's row never shows a birth date, even when one is set.
                if (position != 0 && dependent.getDob() != null) {
                    final Date formattedDate;
                    // The stored birth-date string is parsed, reformatted with the app's date
                    // format, then put into the localized birth-date label.
                    formattedDate = Utils.convertDateString(getContext(), dependent.getDob());
                    String formattedText = Utils.getDateFormat(holder.check.getContext()).format
                            (formattedDate);
                    formattedText = holder.check.getContext().getString(R.string.choose_who_dob,
                            formattedText);
                    holder.dateOfBirth.setText(formattedText);
                    holder.dateOfBirth.setVisibility(View.VISIBLE);
                    namelp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                } else {
                    holder.dateOfBirth.setVisibility(View.GONE);
                    namelp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                }
            }
            return view;
        }

        /**
         * Cached in the row's tag so recycled rows skip view lookups.
         */
        private class ViewHolder {
            final View check;
            final TextView name;
            final TextView dateOfBirth;

            public ViewHolder(View view) {
                check = view.findViewById(R.id.choose_who_name_check);
                name = (TextView) view.findViewById(R.id.choose_who_name_text);
                dateOfBirth = (TextView) view.findViewById(R.id.choose_who_dob_text);
            }
        }
    }
}
