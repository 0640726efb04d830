package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.util.AndroidUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * The fragment containing the Pharmacy Selection Map
 */
public class ChoosePharmacyMapFragment extends AbsChoosePharmacyFragment {

    private static final String LOG_TAG = ChoosePharmacyMapFragment.class.getName();

    private LinearLayout pharmacySelectedLayout;
    private View pharmacySeparator;
    private TextView pharmacyIndex;
    private TextView pharmacyName;
    private TextView pharmacyDistance;
    private TextView pharmacyType;
    private TextView pharmacyAddress;
    private TextView pharmacyCityStateZip;
    private TextView pharmacyPhone;
    private TextView pharmacyFax;
    private TextView pharmacyEmail;
    private Button pharmacyButton;
    private MapView mapView;
    /**
     * Parallel to pharmacyList: markers[i] belongs to pharmacy i and stays null when that pharmacy
     * has no usable location.
     */
    private Marker[] markers;
    private BitmapDescriptor cvsBitMap;
    private BitmapDescriptor cvsSelectedBitMap;
    private BitmapDescriptor pharmacyBitMap;
    private BitmapDescriptor pharmacySelectedBitMap;
    private BitmapDescriptor mailOrderBitMap;
    private GoogleMap map;

    // Padding around the markers when centering the map on them
    private static final int CENTER_MARKER_PADDING = 50;
    // How many markers at a maximum we will center on
    private static final int MAXIMUM_MARKERS_TO_CENTER_ON = 10;

    /**
     * Create a new instance of ChoosePharmacyMapFragment
     */
    public static ChoosePharmacyMapFragment newInstance(final int viewType, final boolean showSelection) {
        ChoosePharmacyMapFragment fragment = new ChoosePharmacyMapFragment();
        Bundle b = new Bundle();
        b.putInt("viewType", viewType);
        b.putBoolean("showSelection", showSelection);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Update the pharmacy list with new values
     */
    @Override
    public void setPharmacies(final Pharmacies pharmacies) {
        super.setPharmacies(pharmacies);
        // now create markers
        if (pharmacyList != null) {
            // Does nothing until the map is ready. The map-ready callback builds the markers from
            // the list stored here.
            setupMap();
        }
    }

    /**
     * Update the pharmacy list and the map for the given view type.
     *
     * @param viewType The current view type
     */
    public void updateMap(final int viewType) {
        updatePharmacyList(getListener().getCurrentPharmacies(), viewType);
        // Stored in the arguments so that onResume rebuilds the map with the last view type.
        getArguments().putInt("viewType", viewType);
        setupMap();
    }

    /**
     * Create the View for this Fragment
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.select_pharmacy_map, container, false);

        pharmacySeparator = view.findViewById(R.id.select_pharmacy_divider);
        pharmacySelectedLayout = (LinearLayout) view.findViewById(R.id.select_pharmacy_selected_layout);
        pharmacyIndex = (TextView) view.findViewById(R.id.select_pharmacy_index);
        pharmacyName = (TextView) view.findViewById(R.id.select_pharmacy_name);
        pharmacyDistance = (TextView) view.findViewById(R.id.select_pharmacy_distance);
        pharmacyType = (TextView) view.findViewById(R.id.select_pharmacy_type);
        pharmacyAddress = (TextView) view.findViewById(R.id.select_pharmacy_address);
        pharmacyCityStateZip = (TextView) view.findViewById(R.id.select_pharmacy_citystatezip);
        pharmacyPhone = (TextView) view.findViewById(R.id.select_pharmacy_phone);
        pharmacyFax = (TextView) view.findViewById(R.id.select_pharmacy_fax);
        pharmacyEmail = (TextView) view.findViewById(R.id.select_pharmacy_email);
        pharmacyButton = (Button) view.findViewById(R.id.select_pharmacy_button);

        mapView = (MapView) view.findViewById(R.id.select_pharmacy_map_view);
        // MapView needs every lifecycle event forwarded, beginning with onCreate and the saved
        // state.
        mapView.onCreate(savedInstanceState);

        // Initialized before getMapAsync and before any BitmapDescriptorFactory use in
        // initMarkers.
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Until this callback runs, map is null and setupMap does nothing.
                map = googleMap;
                setupMap();
            }
        });

        // Hide the selected pharmacy details until a pharmacy is selected
        pharmacySeparator.setVisibility(View.GONE);
        pharmacySelectedLayout.setVisibility(View.GONE);

        if (shouldShowContinueButton()) {
            pharmacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Pharmacy selectedPharmacy = getListener().getCurrentPharmacy();
                    if (selectedPharmacy != null) {
                        submitSelectedPharmacy(selectedPharmacy);
                    } else {
                        showPharmacyNotSelectedDialog();
                    }
                }
            });
        } else {
            pharmacyButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Forward the lifecycle events the MapView needs.
     */
    @Override
    public void onPause() {
        LogUtil.d(LOG_TAG, "onPause");
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.d(LOG_TAG, "onResume");
        super.onResume();
        mapView.onResume();

        // Each resume reloads the listener's current pharmacies and redraws every marker.
        updateMap(getArguments().getInt("viewType"));
    }

    @Override
    public void onStop() {
        LogUtil.d(LOG_TAG, "onStop");
        super.onStop();
        if (map != null) {
            // Drops the marker click listener while stopped; setupMap registers a new one on the
            // next resume.
            map.setOnMarkerClickListener(null);
        }
        getListener().removeSelectionChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(LOG_TAG, "onDestroyView");
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * The pharmacy selection find button should always be visible when showing the pharmacy selection fragment
     * or else we just want to show it in landscape mode when not choosing a pharmacy
     *
     * @return True when find button should always be visible
     */
    @Override
    protected boolean shouldShowContinueButton() {
        // This works out to showSelection or landscape. For example, showSelection false in
        // portrait hides the button.
        return getArguments().getBoolean("showSelection")
                || (!getArguments().getBoolean("showSelection")
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * @return The menu id for the list/map toggle
     */
    @Override
    protected int getTogglerMenuId() {
        return R.menu.pharmacy_list_toggle;
    }

    @Override
    protected void selectPharmacyByIndex(final int markerIndex) {
        // The marker icon and camera are updated before the details panel is filled.
        setPharmacySelectionByIndex(markerIndex, true);

        showPharmacyDetailsByIndex(markerIndex);
    }

    @Override
    protected void deselectPharmacyByIndex(final int markerIndex) {
        // Deselecting restores the unselected icon and refits the camera before the details are
        // hidden.
        setPharmacySelectionByIndex(markerIndex, false);
        hidePharmacyDetails();
    }

    /**
     * Hide the currently selected pharmacy details
     */
    private void hidePharmacyDetails() {
        pharmacySeparator.setVisibility(View.GONE);
        pharmacySelectedLayout.setVisibility(View.GONE);
    }

    /**
     * Show details for a pharmacy by index
     * @param pIndex The index of a pharmacy in our pharmacies list
     */
    private void showPharmacyDetailsByIndex(final int pIndex) {
        // Details show only in selection mode. An index of -1 is ignored.
        if (pIndex > -1 && getArguments().getBoolean("showSelection")) {
            Pharmacy selectedPharmacy = pharmacyList.get(pIndex);
            // show the pharmacy layout
            pharmacySeparator.setVisibility(View.VISIBLE);
            pharmacySelectedLayout.setVisibility(View.VISIBLE);

            // One-based label matching the marker number, so index 0 shows "1.".
            pharmacyIndex.setText(Integer.toString((pIndex + 1)) + ".");
            pharmacyName.setText(selectedPharmacy.getName());
            pharmacyAddress.setText(selectedPharmacy.getAddress1());
            pharmacyCityStateZip.setText(selectedPharmacy.getCity() + ", " + selectedPharmacy.getState() + " "
                    + selectedPharmacy.getZipCode());
            PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Utils
                    .getSupportedLocale(getContext()));
            if (!TextUtils.isEmpty(selectedPharmacy.getPhone())) {
                String phone = phoneFormatter.displayStringForDigits(selectedPharmacy.getPhone());
                pharmacyPhone.setVisibility(View.VISIBLE);
                pharmacyPhone.setText(phone);
            } else {
                pharmacyPhone.setVisibility(View.GONE);
                // The text is cleared as well as hidden, so no value is left over from the
                // previous pharmacy.
                pharmacyPhone.setText("");
            }
            if (!TextUtils.isEmpty(selectedPharmacy.getFax())) {
                String fax = phoneFormatter.displayStringForDigits(selectedPharmacy.getFax());
                pharmacyFax.setVisibility(View.VISIBLE);
                pharmacyFax.setText(fax);
            } else {
                pharmacyFax.setVisibility(View.GONE);
                pharmacyFax.setText("");
            }
            if (!TextUtils.isEmpty(selectedPharmacy.getEmail())) {
                pharmacyEmail.setVisibility(View.VISIBLE);
                pharmacyEmail.setText(selectedPharmacy.getEmail());
            } else {
                pharmacyEmail.setVisibility(View.GONE);
                pharmacyEmail.setText("");
            }

            pharmacyType.setText(selectedPharmacy.getSpecialitiesToDisplaystr().toUpperCase());

            // clear any distance left over from a previously shown pharmacy
            pharmacyDistance.setText("");
            if (!selectedPharmacy.isMailOrder()) {
                float nDistance = selectedPharmacy.getDistance();

                // Mail-order pharmacies and distances of zero or less show no distance.
                if (nDistance > 0) {
                    // show 1 decimal place
                    DecimalFormat df = new DecimalFormat(".#");

                    String distance = df.format(nDistance) + " " + getString(R.string.choose_pharmacy_distance_units);
                    pharmacyDistance.setText(distance);
                }
            }
        }
    }

    /**
     * Set up the Google Map
     */
    private void setupMap() {
        LogUtil.d(LOG_TAG, "Setting up the Google Map");

        if (map != null) {
            // Removes the previous markers before they are rebuilt, so redraws never duplicate
            // them.
            map.clear();
            // Needs the location permission to be granted before this call.
            map.setMyLocationEnabled(true);

            initMarkers();

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // This lookup relies on markers being index-aligned with pharmacyList, so the
                    // marker's position in the array is also the pharmacy's index.
                    int index = Arrays.asList(markers).indexOf(marker);
                    getListener().onPharmacySelected(pharmacyList.get(index));
                    // Returning false lets the map also run its default click handling after the
                    // selection is reported.
                    return false;
                }
            });

            // Runs centerCamera only on the first camera change, then unregisters itself.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(final CameraPosition cameraPosition) {
                    centerCamera();
                    map.setOnCameraChangeListener(null);
                }
            });

            // Also centers once when the map finishes loading, then unregisters. Either this or
            // the camera-change listener may fire first, and both can center.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    centerCamera();
                    map.setOnMapLoadedCallback(null);
                }
            });

            // if there is no option to launch Android native maps, then disable launching Google Maps App
            if (!AndroidUtils.isGoogleMapsInstalled(getActivity())) {
                map.getUiSettings().setMapToolbarEnabled(false);
            }
        }
    }

    /**
     * Handle centering the camera
     */
    private void centerCamera() {
        if (getListener() != null) {
            Pharmacy currentSelectedPharmacy = getListener().getCurrentPharmacy();
            // Only a current pharmacy that is in this list gets selected. Otherwise the map fits
            // the first markers.
            if (currentSelectedPharmacy != null && pharmacyList.indexOf(currentSelectedPharmacy) > -1) {
                selectPharmacyByIndex(pharmacyList.indexOf(getListener().getCurrentPharmacy()));
            } else {
                centerUnselectedPharmacies();
            }
        } else {
            centerUnselectedPharmacies();
        }
    }

    /**
     * Set the selection state for a marker
     * @param index The index of the pharmacy we wish to select
     * @param bSelected Whether to set the state to selected (true) or unselected (false)
     */
    private void setPharmacySelectionByIndex(final int index, final boolean bSelected) {
        // An index of -1 (pharmacy not in the list) or an absent marker array does nothing, and
        // the pharmacy's selected flag is left unchanged.
        if (index > -1 && markers != null && markers.length > 0) {
            Pharmacy p = pharmacyList.get(index);
            p.setSelected(bSelected);

            Marker m = markers[index];
            if (m != null) {
                m.setIcon(getMarkerIcon(Integer.toString(index + 1), bSelected, p.isMailOrder(), p.isCVS()));
                if (bSelected) {
                    // Only the selected marker pans the camera to it; the zoom stays the same.
                    map.moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                }
            }

            // After a deselect the view fits the first markers again.
            if (!bSelected) {
                centerUnselectedPharmacies();
            }
        }
    }

    /**
     * Center the camera on the first pharmacies that have a marker on the map
     */
    private void centerUnselectedPharmacies() {
        // Add the markers to the LatLngBounds to center the map
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Put a limit on how much we center on the screen
        int displayedPharmacies = 0;
        // Fit at most MAXIMUM_MARKERS_TO_CENTER_ON markers. For example, 25 pharmacies give 10 and
        // 4 pharmacies give 4.
        int centeredPharmacies = MAXIMUM_MARKERS_TO_CENTER_ON;

        // Center on at most MAXIMUM_MARKERS_TO_CENTER_ON pharmacies
        if (pharmacyList.size() < MAXIMUM_MARKERS_TO_CENTER_ON) {
            centeredPharmacies = pharmacyList.size();
        }

        boolean bCanBuild = false;

        if (markers != null && markers.length > 0) {
            for (int i = 0; i < pharmacyList.size(); i++) {
                // We only display a limited number of pharmacies at a time
                if (displayedPharmacies < centeredPharmacies) {
                    // Pharmacies without a marker are skipped and do not count toward the limit,
                    // so the loop keeps going past them.
                    if (markers[i] != null && markers[i].getPosition() != null) {
                        builder.include(markers[i].getPosition());
                        bCanBuild = true;
                        displayedPharmacies++;
                    }
                } else if (displayedPharmacies == centeredPharmacies) {
                    break;
                }
            }

            // If no pharmacy has a marker, the camera is left where it is.
            if (bCanBuild) {
                try {
                    // newLatLngBounds with padding throws IllegalStateException while the MapView
                    // has no size yet. The catch waits for the next layout pass and retries once.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), CENTER_MARKER_PADDING));
                } catch (IllegalStateException e) {
                    // Handles the map not being laid out yet: retry once the layout is done
                    if (mapView.getViewTreeObserver().isAlive()) {
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            @SuppressLint("Newapi")
                            // We check which build version we are using.
                            public void onGlobalLayout() {
                                int sdk = Build.VERSION.SDK_INT;
                                // removeOnGlobalLayoutListener only exists from JELLY_BEAN on, so
                                // older devices use the older name. The listener removes itself
                                // first so the camera is moved only once.
                                if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                // The builder was already filled above and captured as final, so
                                // the retry uses the same bounds.
                                map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), CENTER_MARKER_PADDING));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Create the marker icons and add an unselected marker for every
     * pharmacy that has a location.
     */
    private void initMarkers() {
        // Marker icons for each pharmacy kind and selection state
        cvsBitMap = BitmapDescriptorFactory.fromResource(R.drawable.img_pharmacy_cvs);
        cvsSelectedBitMap = BitmapDescriptorFactory.fromResource(R.drawable.img_pharmacy_cvs_selected);
        // Default marker hues in degrees, giving different colours to regular, selected and
        // mail-order pharmacies.
        pharmacyBitMap = BitmapDescriptorFactory.defaultMarker(210.0F);
        pharmacySelectedBitMap = BitmapDescriptorFactory.defaultMarker(120.0F);
        mailOrderBitMap = BitmapDescriptorFactory.defaultMarker(270.0F);

        if (pharmacyList != null && !pharmacyList.isEmpty()) {
            map.clear();
            // Sized to the whole list, not just to the pharmacies that have a location, so indexes
            // match pharmacyList.
            markers = new Marker[pharmacyList.size()];

            for (int i = 0; i < pharmacyList.size(); i++) {

                Pharmacy p = pharmacyList.get(i);

                // make sure we only set up markers that have a valid lat/long
                if (p.getLatitude() != 0 && p.getLongitude() != 0) {
                    Marker m = map.addMarker(new MarkerOptions()
                            .position(new LatLng(p.getLatitude(), p.getLongitude()))
                            .title(p.getName())
                            .icon(getMarkerIcon(Integer.toString(i + 1), false,
                                    p.isMailOrder(), p.isCVS())));
                    markers[i] = m;
                }
            }
        }
    }

    /**
     * Get the correct marker icon for a marker and its pharmacy
     * @param number A string representing the marker number
     * @param isSelected The pharmacy selection state
     * @param isMailOrder Should this be a mail order pharmacy
     * @param isCVS Should this be a CVS pharmacy
     * @return The resulting marker icon
     */
    private BitmapDescriptor getMarkerIcon(final String number, final boolean isSelected,
                                           final boolean isMailOrder, final boolean isCVS) {
        // Priority is selected first, then CVS, then mail order, then regular. A selected
        // mail-order pharmacy that is not CVS uses the regular selected icon.
        BitmapDescriptor b = pharmacyBitMap; // default to regular icon

        // The markers that we create here are default markers that we
        // modify the color. Text cannot be displayed on the Maps API
        if (isSelected) { //Selection overrides anything else
            if (isCVS) {
                b = cvsSelectedBitMap;
            } else {
                b = pharmacySelectedBitMap;
            }
        } else {
            if (isCVS) { // now check for CVS
                b = cvsBitMap;
            } else if (isMailOrder) {
                b = mailOrderBitMap;
            }
        }

        return b;
    }

}
