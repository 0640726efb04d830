package com.taldavo.android.member.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * Picker dialog for choosing a time.
 */
public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Null until setInitialTime() or the first onCreateDialog() runs. It is held only in this
     * instance, not in the arguments, so it is lost when the fragment is recreated.
     */
    Calendar initialTime;
    private final TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            if (listener != null) {
                listener.onTimeSet(view, hourOfDay, minute);
            }
        }
    };

    private final TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            if (listener != null) {
                listener.onTimeChanged(view, hourOfDay, minute);
            }
        }
    };

    /**
     * May be null; every callback checks before forwarding. Like initialTime, it is not restored
     * when the fragment is recreated.
     */
    TimePickerDialogFragmentListener listener;

    /**
     * Creates a new instance of a time picker dialog.
     * 
     * @return a new instance
     */
    public static TimePickerDialogFragment newInstance() {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();

        return fragment;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A time passed to setInitialTime() before showing takes precedence. Otherwise the default
        // is the current time.
        if (initialTime == null) {

            initialTime = Calendar.getInstance();
            // The zone is set before the fields are read, so the dialog shows the member's local
            // time. For example, 15:30 UTC shows as 10:30 for a member at UTC-5.
            initialTime.setTimeZone(Utils.getMemberTimeZone(getContext()));
        }

        // HOUR_OF_DAY is 0-23 in both display modes. Only the last constructor argument chooses
        // 12- or 24-hour display.
        int hour = initialTime.get(Calendar.HOUR_OF_DAY);
        int minute = initialTime.get(Calendar.MINUTE);

        final TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timePickerListener, hour,
                minute, DateFormat.is24HourFormat(getActivity()));

        return timePickerDialog;
    }

    /**
     * Gets the initial time to display.
     * 
     * @return the initialTime the time to display initially
     */
    public Calendar getInitialTime() {
        return initialTime;
    }

    /**
     * Sets the initial time to display.
     * 
     * @param initialTime the initialTime to set
     */
    public void setInitialTime(Calendar initialTime) {
        // A caller-supplied Calendar keeps its own zone; the member zone is applied only to the
        // default.
        this.initialTime = initialTime;
    }

    /**
     * Gets the time picker listener.
     * 
     * @return the listener
     */
    public TimePickerDialogFragmentListener getListener() {
        return listener;
    }

    /**
     * Sets the picker listener.
     * 
     * @param listener the listener to set
     */
    public void setListener(TimePickerDialogFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Interface for callback to be invoked when time changes or is accepted.
     */
    public interface TimePickerDialogFragmentListener {

        /**
         * Called when the user is done setting a new time and the dialog has closed.
         *
         * @param view the view associated with this listener.
         * @param hourOfDay the hour that was set.
         * @param minute the minute that was set.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute);

        /**
         * Called upon changing the time.
         *
         * @param view The view associated with this listener.
         * @param hourOfDay The current hour.
         * @param minute The current minute.
         */
        void onTimeChanged(TimePicker view, int hourOfDay, int minute);
    }
}
