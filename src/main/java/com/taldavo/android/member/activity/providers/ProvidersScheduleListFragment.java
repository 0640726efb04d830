/*
 * Shows the providers that can be scheduled for a chosen appointment date, with a tappable date
 * label above the list. Provider data arrives through updatePracticeProviders, which fills the
 * list adapter and switches the date label and empty view. Until onActivityCreated has created the
 * adapter, that data is only stored in practiceProviders. Tapping the label opens a
 * DatePickerDialogFragment seeded with the displayed date, and the picked date comes back through
 * onDateSet, which asks the inherited listener to reload providers. Row taps hand the chosen
 * provider and the current appointmentDate to that same listener.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ProviderListEmptyView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This fragment shows the list of providers who are available for scheduling.
 */
public class ProvidersScheduleListFragment extends ProviderListFragment implements
    DatePickerDialogFragment.DatePickerDialogFragmentListener {

  private static final String LOG_TAG = ProvidersScheduleListFragment.class.getName();

  /**
   * Fragment tag for the date picker, so onCreate and showDatePickerDialog can find an instance
   * that is already showing.
   */
  private static final String DATE_PICKER_TAG = "datePickerDialog";

  /**
   * Date the list is shown for. It is null until it is parsed from the data in updateAdapter,
   * defaulted to now in onActivityCreated, or chosen in onDateSet, and it is passed along on every
   * row click.
   */
  private Calendar appointmentDate;

  private TextView appointmentTimeSelector;
  private View appointmentTimeSelectorDivider;

  /**
   * Latest data given to updatePracticeProviders. If it is set before onActivityCreated, it
   * supplies the adapter's practice and is applied there straight away.
   */
  PracticeProviders practiceProviders;
  /**
   * True when the activity layout contains the details container, meaning the list and details
   * share one screen.
   */
  boolean dualPane;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Add this fragment as a listener
    final DatePickerDialogFragment dp = (DatePickerDialogFragment) getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
    if (dp != null) {
      dp.setListener(this);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.providers_schedule_tab, container, false);
    appointmentTimeSelector = (TextView) v.findViewById(R.id.appointment_time_selector);
    appointmentTimeSelectorDivider = v.findViewById(R.id.appointment_time_selector_divider);
    return v;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The practice is taken from practiceProviders only if data arrived before the view was built;
    // otherwise the adapter gets a null practice.
    final ProvidersScheduleAdapter adapter =
        new ProvidersScheduleAdapter(getActivity(), ProvidersScheduleListFragment.this, practiceProviders != null ? practiceProviders
            .getPractice() : null);
    setListAdapter(adapter);
    // With data already present the adapter is filled now. Without it the list starts empty, and
    // if no date is held yet, the label is shown with the current date so one can be picked.
    if (practiceProviders != null) {
      updateAdapter();
    } else if (appointmentDate == null) {
      appointmentDate = Calendar.getInstance();
      appointmentTimeSelector.setVisibility(View.VISIBLE);
      appointmentTimeSelectorDivider.setVisibility(View.VISIBLE);
    }
    final View providerInfoFrame = getActivity().findViewById(R.id.details);
    // Dual pane is detected by the presence of the details container in the activity layout, not
    // by screen size.
    dualPane = providerInfoFrame != null;
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // Also runs when appointmentDate is still null; then only the touch handler is installed and
    // the label text is left unchanged.
    setupAppointmentTimeSelector(appointmentDate);
    // Setup the empty view if in dual pane mode (e.g., tablet)
    if (dualPane) {
      final ProviderListEmptyView tabletEmptyView = (ProviderListEmptyView) getView().findViewById(R.id.providers_schedule_list_empty);
      tabletEmptyView.showTabletLayout();
    }
  }

  private void setupAppointmentTimeSelector(final Calendar initialDate) {
    if (initialDate != null) {
      final String dateString = Utils.formatAppointmentDate(getContext(), initialDate.getTime());
      // Only the first character is upper-cased, so "monday" would become "Monday" and the rest
      // keeps its formatted case.
      appointmentTimeSelector.setText(dateString.substring(0, 1).toUpperCase() + dateString.substring(1));
    }
    appointmentTimeSelector.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View v, final MotionEvent event) {
        // The picker opens on finger release. Returning false leaves the touch unconsumed, so
        // normal view handling still runs.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          Calendar initialDate = null;
          final String text = appointmentTimeSelector.getText().toString();
          // The date is read back from the label text, so the picker opens on whatever date is
          // displayed. A blank label leaves initialDate null, and showDatePickerDialog then falls
          // back to now.
          if (!"".equals(text.trim())) {
            final Date date =
                Utils.parseAppointmentDate(ProvidersScheduleListFragment.this.getContext(), text);
            initialDate = Calendar.getInstance();
            initialDate.setTime(date);
            // Setting the time zone after setTime keeps the same instant and only changes which
            // zone its fields are read in.
            initialDate.setTimeZone(Utils.getMemberTimeZone(ProvidersScheduleListFragment.this.getContext()));
          }
          showDatePickerDialog(initialDate);
        }
        return false;
      }
    });
  }

  private void showDatePickerDialog(final Calendar initialDate) {
    final FragmentManager fragmentManager = getFragmentManager();
    final FragmentTransaction ft = fragmentManager.beginTransaction();
    final Fragment prev = fragmentManager.findFragmentByTag(DATE_PICKER_TAG);
    // Any earlier picker is removed in the same transaction that adds the new one, so only one
    // stays registered under DATE_PICKER_TAG.
    if (prev != null) {
      ft.remove(prev);
    }
    final DatePickerDialogFragment df = DatePickerDialogFragment.newInstance();
    Calendar date = initialDate;
    if (date == null) {
      date = Calendar.getInstance();
      date.setTimeZone(Utils.getMemberTimeZone(getContext()));
    }
    df.setInitialDate(date);
    df.setAllowPastDates(false);

    df.setListener(ProvidersScheduleListFragment.this);
    df.show(ft, DATE_PICKER_TAG);
    // Runs the show transaction at once, so the dialog is registered before this method returns
    // and a second tap finds it as prev.
    fragmentManager.executePendingTransactions();
  }


  @Override
  public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    // currentCheckPosition is the inherited checked row; invalidateViews redraws the rows so the
    // shown checked state matches it.
    currentCheckPosition = position;
    final Provider provider = (Provider) getListAdapter().getItem(position);
    // appointmentDate is passed with the provider and may still be null if no date has been set.
    listener.showProviderDetails(provider, true, appointmentDate, false);
    getListView().invalidateViews();
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onStart()
   */
  @Override
  public void onStart() {
    LogUtil.d(LOG_TAG, "onStart");
    super.onStart();
    // Only a fragment that is visible at start is tracked here; one that starts hidden is tracked
    // by onHiddenChanged once it is shown.
    if (isVisible()) {
      // Track!
      final MemberAppData memAppData = MemberAppData.getInstance();
      final EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
      if (eventTrackers != null) {
        eventTrackers.trackScreen(this);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onHiddenChanged(boolean)
   */
  @Override
  public void onHiddenChanged(final boolean hidden) {
    LogUtil.d(LOG_TAG, "onHiddenChanged");
    super.onHiddenChanged(hidden);
    if (!hidden) {
      // Track!
      final MemberAppData memAppData = MemberAppData.getInstance();
      final EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
      if (eventTrackers != null) {
        eventTrackers.trackScreen(this);
      }
    }
  }

  public void clear() {
    final ProvidersScheduleAdapter providersArrayAdapter = (ProvidersScheduleAdapter) getListAdapter();
    if (providersArrayAdapter != null) {
      // The position is compared with the count before the list is emptied, and the selection is
      // cleared only when it lies past that count.
      if (currentCheckPosition > providersArrayAdapter.getCount()) {
        clearSelection();
      }
      providersArrayAdapter.clear();
    }
  }

  public void updatePracticeProviders(final PracticeProviders practiceProviders) {
    LogUtil.d(LOG_TAG, "update practice providers");
    this.practiceProviders = practiceProviders;
    updateAdapter();
  }

  /**
   * Does nothing before onActivityCreated sets the adapter. Once the adapter exists,
   * practiceProviders must be non-null, because it is dereferenced below without a check.
   */
  private void updateAdapter() {
    final ProvidersScheduleAdapter providersArrayAdapter = (ProvidersScheduleAdapter) getListAdapter();
    if (providersArrayAdapter != null) {
      // setPracticeProviders appends to the adapter's list, so the list is emptied first to avoid
      // duplicate rows.
      providersArrayAdapter.clear();
      providersArrayAdapter.setPracticeProviders(practiceProviders);
      // Keeps the earlier selection only if it still fits the new list. With 3 providers, a
      // checked position of 3 is cleared, while 1 is selected again; -1 means nothing was checked.
      if (currentCheckPosition >= providersArrayAdapter.getCount()) {
        clearSelection();
      } else {
        if (currentCheckPosition != -1) {
          setSelection(currentCheckPosition);
        }
      }

      final String appointmentDateText = practiceProviders.getAppointmentDate();
      final ProviderListEmptyView emptyView = (ProviderListEmptyView) getActivity().findViewById(R.id.providers_schedule_list_empty);
      // The date label is shown only when some provider is schedulable. Otherwise it is hidden and
      // the full empty view replaces the simplified one.
      if (practiceProviders.hasScheduledProvidersAvailable()) {
        appointmentTimeSelector.setVisibility(View.VISIBLE);
        appointmentTimeSelectorDivider.setVisibility(View.VISIBLE);
        emptyView.showSimplifiedView();
        emptyView.setMainText(R.string.home_no_schedule_providers_date_subtext);
        emptyView.setSubText(R.string.home_no_schedule_providers_date_subtext);
      } else {
        appointmentTimeSelector.setVisibility(View.GONE);
        appointmentTimeSelectorDivider.setVisibility(View.GONE);
        emptyView.showFullView();
        emptyView.setSubText(R.string.home_no_schedule_providers_subtext);
      }
      // A non-blank ISO date from the data replaces appointmentDate; a blank value keeps the date
      // already held.
      if (!Utils.isBlank(appointmentDateText)) {
        appointmentDate = Calendar.getInstance();
        appointmentDate.setTime(Utils.parseISODateTime(appointmentDateText));
        appointmentDate.setTimeZone(Utils.getMemberTimeZone(getContext()));
      }
    }
  }

  @Override
  public void onDateSet(final DatePicker view, final Calendar date) {
    final FragmentActivity activity = getActivity();
    // No reload is started while the fragment has no activity or the activity is being recreated.
    if (activity != null && !activity.isChangingConfigurations()) {
      appointmentDate = date;
      final String text = Utils.formatAppointmentDate(getContext(), date.getTime());
      appointmentTimeSelector.setText(text.substring(0, 1).toUpperCase() + text.substring(1));

      listener.refreshProviderList(null, date);
    }
  }

  @Override
  public void onDateChanged(final Calendar date) {
  }

  /**
   * This adapter fills and manages the list of schedulable providers for this fragment.
   *
   */
  public static class ProvidersScheduleAdapter extends BaseAdapter {

    /**
     * Guards changes to providerList in clear and setPracticeProviders.
     */
    private final Object lock = new Object();

    private final List<Provider> providerList = new ArrayList<Provider>();
    private LayoutInflater layoutInflater;
    private Context context;
    private ProvidersScheduleListFragment fragment;
    private Practice practice;

    public boolean isListEmpty() {
      return providerList.isEmpty();
    }

    /**
     * Create a new instance of the adapter
     *
     * @param context
     *          The context
     * @param fragment
     *          The fragment
     * @param practice
     *          the current practice
     */
    private ProvidersScheduleAdapter(final Context context, final ProvidersScheduleListFragment fragment, final Practice practice) {
      this.context = context;
      this.fragment = fragment;
      this.practice = practice;
      this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return providerList.size();
    }

    /**
     * Clears the adapter contents
     */
    public void clear() {
      synchronized (lock) {
        providerList.clear();
      }
      notifyDataSetChanged();
    }

    /**
     * Appends the scheduled providers to the current rows rather than replacing them. A null
     * provider array adds nothing, and notifyDataSetChanged runs either way.
     */
    public void setPracticeProviders(final PracticeProviders practiceProviders) {
      // Update the list
      synchronized (lock) {
        if (practiceProviders.getScheduledProviders() != null) {
          Collections.addAll(providerList, practiceProviders.getScheduledProviders());
        }

      }
      notifyDataSetChanged();
    }

    @Override
    public Provider getItem(final int pos) {
      return providerList.get(pos);
    }

    @Override
    public long getItemId(final int position) {
      // The row position doubles as its id, which matches the id that the row click listener
      // passes.
      return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      View res = convertView;
      ProviderViewHolder holder = null;
      final Provider provider = getItem(position);
      // A recycled view is reused only if its tag holds a ProviderViewHolder; otherwise a new row
      // is inflated.
      if (convertView != null) {
        // Only use the cached view from the recycler
        // if we can get valid data out of it
        holder = (ProviderViewHolder) convertView.getTag();
      }

      // For a null item the recycled view is returned as it is, without binding.
      if (provider != null) {
        if (holder == null) {
          // Create a new row view
          res = layoutInflater.inflate(R.layout.providers_schedule_list_item, parent, false);
          holder = new ProviderViewHolder(res);
          res.setTag(holder);
        }

        handleScheduleView(practice, provider, holder, false, context);

        // A click on the row layout first selects the row, then goes through the fragment's
        // onListItemClick with the position used as both position and id.
        holder.providerLayout.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(final View v) {
            fragment.setSelection(position);
            fragment.onListItemClick((ListView) parent, v, position, position);
          }
        });
      }

      return res;
    }
  }

}
