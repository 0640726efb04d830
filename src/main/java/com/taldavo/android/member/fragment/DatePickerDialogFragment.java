package com.taldavo.android.member.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A generic date picker wrapper dialog fragment for consistent behavior for this control.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private static final String ALLOW_PAST_DATES = "allow_past_dates";
    private static final String ALLOW_FUTURE_DATES = "allow_future_dates";
    /**
     * initialDate and listener are not saved in onSaveInstanceState. After re-creation the default
     * date is used, and no callbacks fire until setListener is called again.
     */
    Calendar initialDate;
    DatePickerDialogFragmentListener listener;
    /**
     * Both directions are allowed unless a setter or restored state says otherwise.
     */
    boolean allowFutureDates = true;
    boolean allowPastDates = true;

    /**
     * Instantiates the fragment.
     */
    public DatePickerDialogFragment() {
        super();
    }

    /**
     * Method to obtain a new instance of a datepickerdialogfragment.
     *
     * @return DatePickerDialogFragment
     */
    @SuppressWarnings("unused")
    public static DatePickerDialogFragment newInstance() {
        return new DatePickerDialogFragment();
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restored flags override setter values only when the dialog is re-created.
        if (savedInstanceState != null) {
            allowPastDates = savedInstanceState.getBoolean(ALLOW_PAST_DATES);
            allowFutureDates = savedInstanceState.getBoolean(ALLOW_FUTURE_DATES);
        }

        // Without an initial date the picker opens on today. When future dates are barred, it
        // opens on 1 January of the previous year instead, so any day in year N gives 1 January of
        // N-1.
        if (initialDate == null) {
            initialDate = Calendar.getInstance();
            if (!allowFutureDates) {
                initialDate.set(Calendar.DAY_OF_YEAR, 1);
                initialDate.add(Calendar.YEAR, -1);
            }
        }

        // Calendar.MONTH is zero-based, like DatePicker's month, so it is passed unchanged.
        // Calendar.DATE is the day of month.
        DatePickerDialog picker = new DatePickerDialog(this.getActivity(),
                android.R.style.Theme_Holo_Dialog, datePickerListener,
                initialDate.get(Calendar.YEAR),
                initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DATE));

        // init re-applies the same date in order to register onDateChangedListener, which the
        // dialog constructor does not take.
        picker.getDatePicker().init(initialDate.get(Calendar.YEAR),
                initialDate.get(Calendar.MONTH),
                initialDate.get(Calendar.DATE), onDateChangedListener);

        // Limits apply only from API 11. On older versions allowFutureDates only changes the
        // default initial date.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            picker.getDatePicker().setCalendarViewShown(false);
            picker.getDatePicker().setSpinnersShown(true);
            if (!allowFutureDates) {
                // The maximum is the moment the dialog is built.
                picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            }
            if (!allowPastDates) {
                // The minimum is one second before the dialog is built; 10:00:00.000 gives
                // 09:59:59.000.
                picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
            }
        }
        return picker;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ALLOW_PAST_DATES, allowPastDates);
        outState.putBoolean(ALLOW_FUTURE_DATES, allowFutureDates);
    }

    /**
     * Gets the calendar that will initialize the datepicker widget.
     *
     * @return Calendar object of initial date for the picker
     */
    @SuppressWarnings("unused")
    public Calendar getInitialDate() {
        return initialDate;
    }

    /**
     * Sets the calendar object that will initialize the picker to this date.
     *
     * @param cal Calendar object of initial date for the picker
     */
    public void setInitialDate(Calendar cal) {
        initialDate = cal;
    }

    /**
     * Gets the listener object of this datepicker dialog
     *
     * @return the DatePickerDialogFragmentListener object of this fragment
     */
    @SuppressWarnings("unused")
    public DatePickerDialogFragmentListener getListener() {
        return listener;
    }

    /**
     * Sets the listener object of this datepicker dialog
     *
     * @param listener the DatePickerDialogFragmentListener to call onDateChanged
     */
    public void setListener(DatePickerDialogFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Sets whether future dates can be selected in the picker or not.  Defaults to true.
     *
     * @param allowFutureDates boolean value of whether future dates can be selected in the picker.
     */
    public void setAllowFutureDates(boolean allowFutureDates) {
        this.allowFutureDates = allowFutureDates;
    }

    /**
     * Sets whether past dates can be selected in the picker or not.  Defaults to true.
     *
     * @param allowPastDates boolean value of whether past dates can be selected in the picker.
     */
    public void setAllowPastDates(boolean allowPastDates) {
        this.allowPastDates = allowPastDates;

    }

    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (listener != null) {
                Calendar selectedCalendar = Calendar.getInstance();
                // set keeps the current time-of-day fields. monthOfYear is zero-based, so 0 means
                // January.
                selectedCalendar.set(year, monthOfYear, dayOfMonth);
                listener.onDateSet(view, selectedCalendar);
            }
        }
    };

    private final DatePicker.OnDateChangedListener onDateChangedListener =
            new DatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                    if (listener != null) {
                        Calendar selectedCalendar = Calendar.getInstance();
                        selectedCalendar.set(year, monthOfYear, dayOfMonth);
                        listener.onDateChanged(selectedCalendar);
                    }

                }
            };

    /**
     * Provides a callback to the calendar object which has a set or changed date
     */
    public interface DatePickerDialogFragmentListener {

        /**
         * A callback function for when a date is set in the picker dialog
         *
         * @param view         the picker itself.
         * @param selectedDate the Calendar object set with the date selected.
         */
        void onDateSet(DatePicker view, Calendar selectedDate);

        /**
         * A callback function used for when the date is changed in the synchronous picker widget.
         *
         * @param changedDate the Calendar object that has been changed.
         */
        void onDateChanged(Calendar changedDate);
    }
}
