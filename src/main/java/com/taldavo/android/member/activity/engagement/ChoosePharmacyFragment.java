/*
 * Lets the member choose where to search for pharmacies. On start it shows a progress dialog and
 * connects to Google Play location services; if a last known location exists, GetAddressTask
 * reverse-geocodes it off the main thread and prefills the search box with a short place string.
 * The search button then adds one responder fragment by tag. It runs a near-me search with the
 * device coordinates while that prefill is untouched and Play Services is available, and otherwise
 * forward-geocodes the typed text, falling back to a city/state or zip search. The flags
 * prefilledPharmacySearch and editedSearchField are shared by the text watcher and the tasks and
 * decide which path runs.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.GetPharmaciesNearMeResponderFragment;
import com.taldavo.android.member.fragment.GetPharmaciesResponderFragment;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.m4b.maps.model.LatLng;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * Choose a pharmacy.
 *
 */
public class ChoosePharmacyFragment extends TrackingFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String LOG_TAG = ChoosePharmacyFragment.class.getName();

    /**
     * Tags under which the responder fragments are added to the FragmentManager; each search click
     * commits a new fragment under one of them.
     */
    private static final String GET_PHARMACIES_RESPONDER_TAG = "GetPharmaciesResponderFragment";

    private static final String GET_PHARMACIES_NEAR_ME_RESPONDER_TAG = "GetPharmaciesNearMeResponderFragment";

    /**
     * Argument key written by newInstance and read back in setupFields.
     */
    private static final String IGNORE_FORMULARY = "ignoreFormulary";

    /**
     * An interface to be implemented by the host {@link android.app.Activity}.
     */
    public interface OnChoosePharmacyListener {
        /**
         * Called when the search button is pressed while the box is blank or holds only
         * whitespace.
         */
        void onNoLocationProvided();
    }

    private View formulariesSection;
    private TextView formulariesTitle;
    private ImageView formulariesInfo;
    private EditText searchText;
    private Button searchButton;
    /**
     * Last known fix taken in onConnected; it stays null when the fused provider has none, and
     * then every search takes the geocode path.
     */
    private Location location;
    private GoogleApiClient mClient;
    /**
     * Set only after GetAddressTask has written its result into the search box.
     */
    private boolean prefilledPharmacySearch;
    /**
     * Set when the member changes the text after the prefill and never reset in this class, so
     * from then on each search geocodes the typed text instead of using the device location.
     */
    private boolean editedSearchField;

    /**
     * The host activity must implement OnChoosePharmacyListener, or this cast throws
     * ClassCastException on first use.
     */
    private OnChoosePharmacyListener getListener() {
        return (OnChoosePharmacyListener) getActivity();
    }

    /**
     * Stores ignoreFormulary in the arguments so it survives recreation; setupFields uses it to
     * suppress the formulary notice.
     */
    static ChoosePharmacyFragment newInstance(boolean ignoreFormulary) {
        final ChoosePharmacyFragment fragment = new ChoosePharmacyFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IGNORE_FORMULARY, ignoreFormulary);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the client, location and flags across configuration changes,
        // and onCreate is not run again for it, so the client is built once.
        setRetainInstance(true);
        // Registers this fragment for both connection callbacks and requests only the location
        // API; connecting waits for onStart.
        mClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog shown here is dismissed by onConnected when there is no fix, by
        // GetAddressTask once reverse geocoding ends, or by the failure and suspension callbacks.
        CustomIndeterminate.initInstance(getActivity(), this);
        CustomIndeterminate.showDialog();
        mClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        CustomIndeterminate.destroyInstance("ChoosePharmacyFragment - onStop");
        // Disconnecting here pairs with connect in onStart, so the client is connected only
        // between start and stop.
        mClient.disconnect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choose_pharmacy, container, false);
        formulariesSection = v.findViewById(R.id.choose_pharmacy_formularies_section);
        formulariesTitle = (TextView) v.findViewById(R.id.choose_pharmacy_formularies_info);
        formulariesInfo = (ImageView) v.findViewById(R.id.choose_pharmacy_formularies_image);
        searchText = (EditText) v.findViewById(R.id.choose_pharmacy_search_text);
        searchButton = (Button) v.findViewById(R.id.choose_pharmacy_searchBtn);
        // Must run after the lookups above, because it attaches listeners to those views.
        setupFields();
        return v;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogUtil.d(LOG_TAG, "Location Services Connection Suspended : " + cause);
        CustomIndeterminate.destroyInstance("ChoosePharmacyFragment - Location Services Connection Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogUtil.d(LOG_TAG, "Location Services Connection Failed with result: " + result.toString());
        CustomIndeterminate.destroyInstance("ChoosePharmacyFragment - Location Services Connection Failed with result: " + result.toString());

    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtil.d(LOG_TAG, "Location Services Connected");
        // Returns a cached fix without requesting a new one, and may return null.
        location = LocationServices.FusedLocationApi.getLastLocation(mClient);
        if (location != null) {
            // The progress dialog stays up until GetAddressTask.onPostExecute dismisses it.
            new GetAddressTask(getActivity()).execute(location);
        } else {
            CustomIndeterminate.destroyInstance("ChoosePharmacyFragment - Location Services connected");
        }
    }

    /**
     * Sets up the fields.
     */
    private void setupFields() {

        final MemberAppData memAppData = MemberAppData.getInstance();
        final State currentResidence = memAppData.getCurrentResidence();
        final boolean ignoreFormulary = getArguments().getBoolean(IGNORE_FORMULARY);
        if (currentResidence != null) {
            // The notice appears only when the residence carries a formulary message and the
            // caller did not ask to ignore it.
            if (currentResidence.getFormularyActiveMessage() != null && !ignoreFormulary) {
                formulariesSection.setVisibility(View.VISIBLE);
                // The member's state code fills the placeholder in the message, formatted with the
                // app's supported locale.
                formulariesTitle.setText(String.format(Utils.getSupportedLocale(getContext()), getString(R.string.choose_pharmacy_formularies_message), memAppData.getStateCode()));
                formulariesInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), StateFormulariesActivity.class);
                        intent.putExtra("formularyMessage", currentResidence.getFormularyActiveMessage());
                        startActivity(intent);
                    }
                });
            }
        } else {
            String msg = "Member does not have active residence information";
            // A missing residence is logged with an exception for its stack trace; the formulary
            // section keeps its layout state, and the search setup below still runs.
            LogUtil.e(getTag(), msg, new InvalidParameterException(msg));
        }


        // Used as a clear-text icon at the right end of the box; setCompoundDrawables, unlike the
        // WithIntrinsicBounds variant, needs explicit bounds.
        final Drawable x = getResources().getDrawable(android.R.drawable.presence_offline);
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right-hand drawable; without it there is nothing to clear.
                if (searchText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Hit test on the icon's strip: with width 600, right padding 16 and a 40-pixel
                // icon, a release at x greater than 544 clears the text. Every branch returns
                // false, so the EditText still handles the touch itself.
                if (event.getX() > searchText.getWidth() - searchText.getPaddingRight()
                        - x.getIntrinsicWidth()) {
                    searchText.setText("");
                    searchText.setCompoundDrawables(null, null, null, null);
                }
                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the box holds text.
                searchText.setCompoundDrawables(null, null, (searchText.getText().toString().equals("")) ? null : x, null);
                // GetAddressTask sets the text before it sets prefilledPharmacySearch, so the
                // prefill itself is not counted as an edit. A later change counts when the
                // replaced length differs from the inserted length, for example typing one
                // character gives before 0 and count 1.
                if (prefilledPharmacySearch) {
                    if (before != count) {
                        editedSearchField = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do Nothing
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchText.getText().toString().trim().isEmpty()) {
                    getListener().onNoLocationProvided();
                } else {
                    // The device coordinates are used only when a fix exists, Play Services is
                    // available and the prefilled text has not been changed.
                    if (location != null && isLocationServicesEnabled() && !editedSearchField) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction tm = fm.beginTransaction();
                        String lat = Double.toString(location.getLatitude());
                        String lon = Double.toString(location.getLongitude());
                        Fragment fragment = GetPharmaciesNearMeResponderFragment
                                .newInstance(lat, lon, null);
                        tm.add(fragment, GET_PHARMACIES_NEAR_ME_RESPONDER_TAG);
                        tm.commit();
                    } else {
                        String input = searchText.getText().toString().trim();
                        // Geocoding runs on a background thread; the responder fragment is added
                        // in its onPostExecute.
                        new GetLocationFromAddressTask(getActivity()).execute(input);
                    }
                }
            }
        });
    }

    /**
     * True only when the Play Services availability check returns SUCCESS; device location
     * settings are not consulted.
     */
    private boolean isLocationServicesEnabled() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Turns the typed text into coordinates and then starts the matching pharmacy search.
     */
    private class GetLocationFromAddressTask extends AsyncTask<String, Void, LatLng> {
        private String strAddress;
        private Context context;

        public GetLocationFromAddressTask(Context context) {
            this.context = context;
        }

        @Override
        protected LatLng doInBackground(String... params) {
            // Kept so onPostExecute can parse the same text when geocoding finds nothing.
            strAddress = params[0];
            Log.d(LOG_TAG, "Attempting to get location from address - " + strAddress);
            Geocoder geocoder = new Geocoder(context, Utils.getSupportedLocale(context));
            try {
                // Asks for up to five matches but uses only the first.
                List<Address> address = geocoder.getFromLocationName(strAddress, 5);
                if (address != null && !address.isEmpty()) {
                    Address location = address.get(0);
                    Log.d(LOG_TAG, "found something");
                    return new LatLng(location.getLatitude(), location.getLongitude());
                }
            } catch (IOException e) {
                LogUtil.d(LOG_TAG, "Unable to retrieve location from address - " + strAddress);
                // An IOException falls through to return null, which sends onPostExecute to the
                // text-parsing fallback.
                CustomIndeterminate.destroyInstance("GetAddressTask - Unable to retrieve location from address - " + strAddress);
            }
            Log.d(LOG_TAG, "did not find something");
            return null;
        }

        @Override
        protected void onPostExecute(LatLng result) {
            // The screen was left before the geocoder answered: nothing is searched.
            if (!isAdded()) {
                return;
            }
            FragmentManager fm = getFragmentManager();
            FragmentTransaction tm = fm.beginTransaction();
            if (result != null) {
                Fragment fragment = GetPharmaciesNearMeResponderFragment
                        .newInstance(Double.toString(result.latitude), Double.toString(result.longitude), null);
                tm.add(fragment, GET_PHARMACIES_NEAR_ME_RESPONDER_TAG);
            } else {
                String city = null;
                String state = null;
                String zipcode = null;
                // Splits on a comma plus any following spaces: "Austin, TX" gives city Austin and
                // state TX, while "78701", or text with two commas, is passed whole as the zip
                // code.
                String[] cityState = strAddress.split(",\\s*");
                if (cityState.length == 2) {
                    city = cityState[0];
                    state = cityState[1];
                } else {
                    zipcode = strAddress;
                }
                Fragment fragment = GetPharmaciesResponderFragment.newInstance(city, state,
                        zipcode);
                tm.add(fragment, GET_PHARMACIES_RESPONDER_TAG);
            }
            tm.commit();
            super.onPostExecute(result);
        }

    }

    /**
     * Reverse-geocodes the last known fix into the short string used to prefill the search box.
     */
    private class GetAddressTask extends AsyncTask<Location, Void, String> {
        private Context context;

        public GetAddressTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Location... params) {
            Geocoder geocoder = new Geocoder(context, Utils.getSupportedLocale(context));
            Location location = params[0];
            List<Address> addresses = null;
            if (location != null) {
                try {
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    LogUtil.d(LOG_TAG, "Unable to retrieve current location");
                    CustomIndeterminate.destroyInstance("GetAddressTask - Unable to retrieve current location");
                }
            }
            // Needs at least two address lines; the second is split on single spaces and its first
            // two tokens are joined, so "Springfield IL 62701" yields "Springfield IL". Fewer than
            // two tokens, no address or a geocoder error yields null.
            if (addresses != null && addresses.size() > 0 && addresses.get(0).getMaxAddressLineIndex() >= 1) {
                String[] cityStateZip = addresses.get(0).getAddressLine(1).split(" ");
                if (cityStateZip.length >= 2) {
                    String currentLocation = cityStateZip[0] + " " + cityStateZip[1];
                    LogUtil.d(LOG_TAG, "Current location = " + currentLocation);
                    return currentLocation;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Ends the progress dialog shown in onStart.
            CustomIndeterminate.destroyInstance("GetAddressTask - post execute");
            // The text is set before the flag, so the text watcher does not count this prefill as
            // a member edit.
            searchText.setText(result);
            prefilledPharmacySearch = true;
            super.onPostExecute(result);
        }
    }

}
