/*
 * Shows a settings screen where the member chooses whether times follow the time zone stored on
 * the member's account or the device's own time zone. The activity reads an optional "dualPane"
 * extra, enables the up arrow, and on first creation adds ChangeTimeZoneFragment to the
 * settings_content container, passing that flag on as a fragment argument. The fragment fills two
 * checkable rows with localized zone names and checks one of them according to
 * Utils.isUseMemberTimeZone. Tapping either row flips both checks and writes the "member_timezone"
 * shared-preference boolean. Back and the up arrow both return to SettingsActivity.
 */
package com.taldavo.android.member.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.CheckableRelativeLayout;

import java.util.TimeZone;

/**
 * Activity hosting the change time zone fragment
 * 
 **/
public class ChangeTimeZoneActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = ChangeTimeZoneActivity.class.getName();
    boolean dualPane = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate returned");
        // Extras may be absent, in which case dualPane keeps its false default.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            dualPane = b.getBoolean("dualPane");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.settings_content);
        // Only on a fresh start; after re-creation the framework restores the fragment it already
        // holds, so adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ChangeTimeZoneFragment fragment = ChangeTimeZoneFragment.newInstance(dualPane);
            ft.add(R.id.settings_content, fragment);
            ft.commit();
        }

    }

    public static class ChangeTimeZoneFragment extends TrackingFragment {
        private static final String MEMBER_TIME_ZONE = "memberTimeZone";
        private CheckableRelativeLayout chooseMemberTimeZone;
        private CheckableRelativeLayout chooseDeviceTimeZone;
        boolean dualPane = false;
        String memberTimeZone = null;
        String currentTimeZone = null;
        String deviceTimeZone = null;

        /**
         * Stores dualPane in the arguments bundle rather than a constructor parameter, so the
         * value is still there when the framework re-creates the fragment.
         */
        public static ChangeTimeZoneFragment newInstance(boolean dualPane) {
            ChangeTimeZoneFragment fragment = new ChangeTimeZoneFragment();

            // supply dualPane as an argument.
            Bundle args = new Bundle();
            args.putBoolean("dualPane", dualPane);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            MemberAppData memAppData = MemberAppData.getInstance();

            View v = inflater.inflate(R.layout.change_time_zone, container, false);
            TextView headerTxt = (TextView) v.findViewById(R.id.timeZone_header_text);

            String header = getString(R.string.timeZone_header_text, Utils.getOnlineCareBaseUrl(getActivity()));
            headerTxt.setText(header);
            chooseMemberTimeZone = (CheckableRelativeLayout) v.findViewById(R.id.choose_member_time_zone_section);
            chooseDeviceTimeZone = (CheckableRelativeLayout) v.findViewById(R.id.choose_device_time_zone_section);

            // Display name of the default zone, formatted for the app's supported locale rather
            // than shown as a raw zone ID.
            deviceTimeZone = TimeZone.getDefault().getDisplayName(Utils.getSupportedLocale(getContext()));

            TextView deviceTimeZoneTxt = (TextView) v.findViewById(R.id.choose_preferred_device_time_zone);
            deviceTimeZoneTxt.setText(deviceTimeZone);

            // Without member info, memberTimeZone stays null and the member row's text is left
            // empty.
            if (memAppData.getMemberInfo() != null)
                memberTimeZone =
                        TimeZone.getTimeZone(memAppData.getMemberInfo().getTimeZoneID()).getDisplayName(Utils.getSupportedLocale(getContext()));

            TextView memberTimeZoneTxt = (TextView) v.findViewById(R.id.choose_preferred_member_time_zone);
            memberTimeZoneTxt.setText(memberTimeZone);

            Bundle bundle = getArguments();
            if (bundle != null) {
                dualPane = bundle.getBoolean("dualPane");
            }
            // The stored preference decides which row starts checked and which name becomes
            // current; the two rows are always set to opposite states.
            if (Utils.isUseMemberTimeZone(getContext())) {
                chooseMemberTimeZone.setChecked(true);
                chooseDeviceTimeZone.setChecked(false);
                currentTimeZone = memberTimeZone;
            } else {
                chooseMemberTimeZone.setChecked(false);
                chooseDeviceTimeZone.setChecked(true);
                currentTimeZone = deviceTimeZone;
            }
            // The flag means "device row", so the member row gets false and the device row gets
            // true.
            chooseMemberTimeZone.setOnClickListener(new CheckClickListener(false));
            chooseDeviceTimeZone.setOnClickListener(new CheckClickListener(true));

            return v;
        }

        private class CheckClickListener implements View.OnClickListener {
            private boolean isDeviceTimeZone;

            public CheckClickListener(boolean isDeviceTimeZone) {
                super();
                this.isDeviceTimeZone = isDeviceTimeZone;
            }

            @Override
            public void onClick(View v) {
                checkChecks(isDeviceTimeZone);
            }
        }

        /**
         * Checks the device row when device is true and the member row otherwise, then stores
         * "member_timezone" as the opposite of device. For example, tapping the device row passes
         * true and writes false.
         */
        private void checkChecks(boolean device) {
            chooseDeviceTimeZone.setChecked(device);
            chooseMemberTimeZone.setChecked(!device);
            Utils.writeSharedPreferenceBoolean(getActivity(), "member_timezone", !device);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the name chosen in onCreateView; clicks on the rows do not change
            // currentTimeZone.
            outState.putString(MEMBER_TIME_ZONE, currentTimeZone);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through the same back handling as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Instead of popping the back stack, back always starts SettingsActivity and finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

}
