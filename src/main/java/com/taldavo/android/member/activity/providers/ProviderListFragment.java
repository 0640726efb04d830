/*
 * Base list fragment for provider lists. It keeps one checked row in currentCheckPosition, saves
 * it in the instance state and reads it back when the activity is created. It reports a screen
 * view to the event trackers when it starts or is shown again. The hosting context must implement
 * OnProviderListInteractionListener, which clearSelection notifies. Its static helpers fill a
 * ProviderViewHolder row: handleProviderView shows on-demand availability text, color and icon,
 * and handleScheduleView shows how many appointment slots are open.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.Utils;

import java.util.Locale;

public class ProviderListFragment extends ListFragment {

    /**
     * Bundle key shared by onSaveInstanceState and onActivityCreated, so both must use this same
     * name.
     */
    protected static final String CURRENT_CHECK_POSITION = "currentCheckPosition";

    /**
     * Set in onAttach and cleared in onDetach, so it is null while detached and callers check it
     * before use.
     */
    protected ProvidersFragment.OnProviderListInteractionListener listener;
    /**
     * Mirrors the ListView's checked row, with INVALID_POSITION meaning no selection. It lives
     * outside the view so a selection made before the view exists can still be saved.
     */
    protected int currentCheckPosition = ListView.INVALID_POSITION;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails when the host does not implement the listener; the rethrown exception's
        // message names the host, so the misconfigured activity shows up at attach time.
        try {
            this.listener = (ProvidersFragment.OnProviderListInteractionListener) context;
        }
        catch (ClassCastException classCastException) {
            throw new ClassCastException(context.toString()
                + " must implement OnProviderListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means clearSelection after detach skips the callback instead
        // of calling into a detached activity.
        listener = null;
    }

  @Override
  public void onStart() {
    super.onStart();
    // Tracking is skipped when no tracker collection has been set up.
    MemberAppData memAppData = MemberAppData.getInstance();
    EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
    if (null != eventTrackers) {
      eventTrackers.trackScreen(this);
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Show and hide transactions call this without calling onStart again, so the screen view is
    // tracked here when the fragment becomes visible.
    if (!hidden) {
      MemberAppData memAppData = MemberAppData.getInstance();
      EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
      if (null != eventTrackers) {
        eventTrackers.trackScreen(this);
      }
    }
  }


  @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the field, not the list's live state; getSelectedItemPosition is what copies the
        // ListView's checked row into the field.
        outState.putInt(CURRENT_CHECK_POSITION, currentCheckPosition);
    }


    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Single choice makes the ListView keep at most one checked row, which
        // getSelectedItemPosition reads back.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Bundle.getInt without a default returns 0 when the key is absent.
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            currentCheckPosition = savedInstanceState.getInt(CURRENT_CHECK_POSITION);
        }
    }


    @Override
    public void setSelection(int position) {
        // The field is updated before the view check, so a position set early is still remembered
        // and saved.
        currentCheckPosition = position;
        // ListFragment.getListView throws when the content view has not been created, so the
        // getView check must come first.
        if (getView() != null && getListView() != null) {
          getListView().setItemChecked(position, true);
          BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
          if (null != listAdapter) {
            // Redraws the rows so the newly checked row shows its checked look.
            listAdapter.notifyDataSetChanged();
          }
        }
    }


    /**
     * Gets the current list item selection.
     *
     * @return the selected position or {@link ListView#INVALID_POSITION} if no selection is made.
     */
    @Override
    public int getSelectedItemPosition() {
        // With a view, the ListView's checked row wins and is copied into the field; without one,
        // the last stored value is returned.
        if (this.getView() != null && this.getListView() != null) {
            currentCheckPosition = this.getListView().getCheckedItemPosition();
        }
        return currentCheckPosition;
    }


    /**
     * Clear the list selection and tell the listener to clear the provider details.
     */
    public void clearSelection() {
        // Choices are cleared only when a list view exists, but the field is reset below in every
        // case.
        if (this.getView() != null && getListView() != null) {
            getListView().clearChoices();
            BaseAdapter listAdapter = (BaseAdapter) this.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
        currentCheckPosition = ListView.INVALID_POSITION;
        if (null != listener) {
            // Lets the host clear whatever provider details it shows for the old selection.
            listener.clearProviderDetails();
        }
    }


    /**
     * Returns true here.
     */
    public boolean isSearchEnabled() {
        return true;
    }

    /**
     * Caches a provider row's child views so the static helpers can fill the row without repeated
     * findViewById calls.
     */
    public static class ProviderViewHolder {

        public View providerDivider;
        public LinearLayout providerLayout;
        public TextView textViewName;
        public TextView textViewType;
        public ImageView imageViewProvider;
        public TextView textViewAvailability;
        public ImageView imageViewAvailability;

        /**
         * On-demand provider - availability grid
         */
        public GridView availabilityGrid;

        /**
         * Scheduling provider - 'no. of available appts.' view
         */
        public TextView apptAvailabilityText;

        /**
         * Constructor.
         *
         * @param base base view
         */
        public ProviderViewHolder(View base) {
            // findViewById returns null for an id the inflated layout lacks, so the field stays
            // null and any helper that touches it fails.
            providerDivider = base.findViewById(R.id.practice_provider_list_provider_divider);
            providerLayout = (LinearLayout) base.findViewById(R.id.practice_providers_list_item_layout);
            textViewName = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_name);
            textViewType = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_type);
            imageViewProvider = (ImageView) base.findViewById(R.id.practice_providers_list_item_provider_image);
            textViewAvailability = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_availability);
            imageViewAvailability = (ImageView) base.findViewById(R.id.practice_providers_list_item_provider_availability_icon);
            availabilityGrid = (GridView) base.findViewById(R.id.practice_providers_availability_grid);
            apptAvailabilityText = (TextView) base.findViewById(R.id.practice_providers_list_item_provider_appt_availability);
        }
    }

    /**
     * Fills the shared header (divider, "First Last" name, specialty title, photo with
     * placeholder). In schedule mode it hides both availability views. Otherwise it picks the
     * status by MobileAvailability. When firstAvailableShown is true, an available, busy or phone
     * status uses the default color and hides the icon.
     */
    public static void handleProviderView(
        Provider provider,
        ProviderViewHolder providerViewHolder,
      boolean showTopDivider,
      boolean firstAvailableShown,
      View view, boolean scheduleMode) {

        Resources r = view.getResources();
        Context context = view.getContext();

        if (showTopDivider) {
            providerViewHolder.providerDivider.setVisibility(View.VISIBLE);
        }
        else {
            providerViewHolder.providerDivider.setVisibility(View.GONE);
        }

        providerViewHolder.imageViewProvider.setVisibility(View.VISIBLE);

        // A null first or last name is joined as the text "null".
        String name = provider.getFirstName() + " " + provider.getLastName();
        String type = provider.getSpecialty().getTitle();
        MobileAvailability avail = provider.getMobileAvailability();

        providerViewHolder.textViewName.setText(name);
        providerViewHolder.textViewType.setText(type);
        ImageUtils.loadImageIntoImageView(provider.getProviderImageURL(), providerViewHolder.imageViewProvider,
            R.drawable.img_provider_photo_placeholder);

      // Only this branch hides the availability views; the on-demand branches below each set them
      // visible again, which matters when a recycled row switches mode.
      if (scheduleMode) {
          providerViewHolder.textViewAvailability.setVisibility(View.GONE);
          providerViewHolder.imageViewAvailability.setVisibility(View.GONE);
      }

      // On demand availability
      else {
          // Calling equals on the constant lets a null availability fall through to the
          // unavailable branch instead of throwing.
          if (MobileAvailability.WEB_AVAILABLE.equals(avail)) {
              providerViewHolder.textViewAvailability.setText(R.string.home_provider_available);
              providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
              if (firstAvailableShown) {
                  providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_default));
                  // INVISIBLE, not GONE, keeps the icon's space so the text stays aligned with
                  // rows that do show an icon.
                  providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
              }
              else {
                  providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_available));
                  providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablevideo);
                  providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
              }
          }
          else {
              if (MobileAvailability.WEB_BUSY.equals(avail)) {
                  providerViewHolder.textViewAvailability.setText(R.string.home_provider_busy);
                  providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
                  if (firstAvailableShown) {
                      providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_default));
                      providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
                  }
                  else {
                      providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_busy));
                      providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_seeingapatient);
                      providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
                  }
                  // The waiting-room count replaces the "busy" text set above. For example, a
                  // count of 0 or 1 uses the single-patient string, and a count of 3 passes 3 as
                  // the format argument of the many-patients string.
                  long patWaiting = provider.getWaitingRoomCount();
                  String patientsWaiting = null;
                  if ((patWaiting == 1L) || (patWaiting == 0L)) {
                      patientsWaiting = r.getString(R.string.home_provider_patients_waiting_one);
                  }
                  else {
                      patientsWaiting = r.getString(R.string.home_provider_patients_waiting_many,
                          patWaiting);
                  }

                  providerViewHolder.textViewAvailability.setText(patientsWaiting);
              }
              else if (MobileAvailability.PHONE_AVAILABLE.equals(avail)) {
                  providerViewHolder.textViewAvailability.setText(R.string.home_provider_available);
                  providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);

                  if (firstAvailableShown) {
                      providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_default));
                      providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
                  }
                  else {
                      providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_phone_available));
                      providerViewHolder.imageViewAvailability.setImageResource(R.drawable.img_provider_availability_icon_availablephone);
                      providerViewHolder.imageViewAvailability.setVisibility(View.VISIBLE);
                  }
              }
          else {
                  // The unavailable status ignores firstAvailableShown and always uses its own
                  // color with the icon invisible.
                  providerViewHolder.textViewAvailability.setText(R.string.home_provider_unavailable);
                  providerViewHolder.textViewAvailability.setTextColor(ContextCompat.getColor(context, R.color.provider_unavilable));
                  providerViewHolder.textViewAvailability.setVisibility(View.VISIBLE);
                  providerViewHolder.imageViewAvailability.setVisibility(View.INVISIBLE);
              }
          }
      }
    }

    /**
     * Fills the same header as handleProviderView, then shows how many appointment slots the
     * provider offers. The practice parameter is not read here.
     */
    public static void handleScheduleView(
        Practice practice, Provider provider, ProviderViewHolder providerViewHolder,
        boolean showTopDivider,
        Context context) {

        if (showTopDivider) {
            providerViewHolder.providerDivider.setVisibility(View.VISIBLE);
        }
        else {
            providerViewHolder.providerDivider.setVisibility(View.GONE);
        }

        providerViewHolder.imageViewProvider.setVisibility(View.VISIBLE);

        String name = provider.getFirstName() + " " + provider.getLastName();
        String type = provider.getSpecialty().getTitle();
        providerViewHolder.textViewName.setText(name);
        providerViewHolder.textViewType.setText(type);
        ImageUtils.loadImageIntoImageView(provider.getProviderImageURL(), providerViewHolder.imageViewProvider,
            R.drawable.img_provider_photo_placeholder);

        Locale locale = Utils.getSupportedLocale(context);
        // A null slot array counts as 0 open appointments.
        int apptAvail = 0;
        String[] availableSlots = provider.getAvailableAppointmentTimeSlots();
        String appointmentTimeText = "";
        if (availableSlots != null) {
            apptAvail = availableSlots.length;
        }
        // Only a count of exactly 1 picks the singular string. For example, 1 slot gives
        // appointment_times_text_1, while 0 or 4 slots give appointment_times_text with that
        // number.
        if (apptAvail == 1) {
            appointmentTimeText = context.getResources().getString(R.string.appointment_times_text_1);
        }
        else {
            appointmentTimeText = context.getResources().getString(R.string.appointment_times_text);
        }
        // Formats with the app's supported locale rather than the default, so the count is
        // rendered for that locale.
        providerViewHolder.apptAvailabilityText.setText(String.format(locale, appointmentTimeText, apptAvail));
        providerViewHolder.apptAvailabilityText.setVisibility(View.VISIBLE);
    }


}
