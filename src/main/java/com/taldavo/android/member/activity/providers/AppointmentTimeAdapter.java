package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * Adapter for appointment times gridView The content is setup so the related practice and provider
 * are collected with selected time when the button is clicked to create new appointment with
 * selected time
 */
public class AppointmentTimeAdapter extends BaseAdapter {

    /**
     * Only show the first 12 times until link is clicked
     */
    private static final int MAX_UNEXPANDED_COUNT = 12;
    /**
     * Grid width. getCount pads the cell count up to a multiple of this.
     */
    private static final int COLS = 4;

    private Practice practice;
    private Provider provider;
    private String[] originalAppointments;
    private String[] formattedAppointments;
    private View.OnClickListener onClickListener;
    private boolean gridExpanded;

    private Context mContext;

    public AppointmentTimeAdapter(final Context c, final Practice practice, final Provider provider,
            final String[] originalAppointments, final String[] formattedAppointments,
            final View.OnClickListener onClickListener) {
        super();

        mContext = c;
        this.practice = practice;
        this.provider = provider;
        this.originalAppointments = originalAppointments;
        this.formattedAppointments = formattedAppointments;
        this.onClickListener = onClickListener;
        gridExpanded = false;
    }

    @Override
    public int getCount() {
        int count = 0;

        if (originalAppointments != null) {
            count = originalAppointments.length;
            // When collapsed, at most 12 cells are shown and the 12th becomes the "more" button.
            if (!gridExpanded && (originalAppointments.length > MAX_UNEXPANDED_COUNT)) {
                count = MAX_UNEXPANDED_COUNT;
            }
            // Pads to a full row. For example, 13 times when expanded makes 16 cells, the last 3
            // being blank, disabled buttons.
            final int remainder = count % COLS;
            if (remainder > 0) {
                // create dummy items to try to fill out the grid
                count += (COLS - remainder);
            }

        }
        return count;
    }

    @Override
    public Object getItem(final int position) {
        // Padding positions have no item and return null.
        return ((originalAppointments != null) && (position < originalAppointments.length) ?
                originalAppointments[position] : null);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        AppointmentTimeButton button;
        if ((originalAppointments != null) && (position < originalAppointments.length)) {
            button = new AppointmentTimeButton(
                    new ContextThemeWrapper(mContext, R.style.Button_Small_Appointment),
                    null, R.style.Button_Small_Appointment);
            // In the collapsed grid, the last visible cell (position 11) expands the grid instead
            // of offering a time.
            if (!gridExpanded && (originalAppointments.length > MAX_UNEXPANDED_COUNT) && (position == (MAX_UNEXPANDED_COUNT - 1))) {
                button.setText(R.string.appointment_time_more_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        setGridExpanded(true);
                        notifyDataSetChanged();
                    }
                });
            } else {
                // get date object we can format and compare
                final Calendar appointmentTime = Calendar.getInstance();
                appointmentTime.setTime(Utils.parseISODateTime(originalAppointments[position]));
                // Setting the zone after setTime keeps the same instant; only the fields are read
                // in the member's time zone.
                appointmentTime.setTimeZone(Utils.getMemberTimeZone(mContext));
                button.setPractice(practice);
                button.setProvider(provider);
                button.setAppointmentTime(appointmentTime);
                // formattedAppointments is indexed by the same position, so it must be at least as
                // long as originalAppointments.
                button.setText(formattedAppointments[position]);
                button.setOnClickListener(onClickListener);

            }
        } else {
            // Padding cell past the real times, gray, blank and not clickable.
            button = new AppointmentTimeButton(
                    new ContextThemeWrapper(mContext, R.style.Button_Small_Gray),
                    null, R.style.Button_Small_Gray);
            button.setText("");
            button.setEnabled(false);
        }
        // Lower bound for the auto-resize shrink.
        button.setMinTextSize(6);
        // make padding as small as it can go
        button.setPadding(1, 1, 1, 1);
        // these buttons are too small for more than 1 line of text
        button.setMaxLines(1);
        // resize to fit the container
        button.resizeText();
        return button;
    }

    public void setGridExpanded(final boolean gridExpanded) {
        this.gridExpanded = gridExpanded;
    }

    /**
     * Update the data used by the adapter
     *
     * @param originalAppointments
     *            the appointments, ISO8601 formatted
     * @param formattedAppointments
     *            the appointments formatted for display
     */
    public void updateAppointmentData(final String[] originalAppointments,
            final String[] formattedAppointments) {
        // Only swaps the arrays; the caller must call notifyDataSetChanged. The expanded state is
        // kept.
        this.originalAppointments = originalAppointments;
        this.formattedAppointments = formattedAppointments;
    }

}
