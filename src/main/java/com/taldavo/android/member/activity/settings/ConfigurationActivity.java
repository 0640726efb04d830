/*
 * Lets the user override two service addresses: the online care base URL and the umbrella REST web
 * service URL. The activity enables the up arrow and, on first creation, adds
 * ConfigurationFragment to settings_content. The fragment pre-fills both fields from Utils. On
 * save it checks each value with URLUtil.isValidUrl and stops at the first invalid one with an
 * error dialog. Otherwise it writes both strings to the "MyPrefsFile" preferences and shows a
 * confirmation dialog, whose OK button calls requestLogin(false) on the hosting activity.
 */
package com.taldavo.android.member.activity.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

public class ConfigurationActivity extends BaseApplicationFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.settings_content);
        // Only adds the fragment on a fresh start; after re-creation the restored fragment is
        // already in the container.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ConfigurationFragment fragment = ConfigurationFragment.newInstance();
            ft.add(R.id.settings_content, fragment);
            ft.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow runs the back handling, and the base class result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ConfigurationFragment extends TrackingFragment {

        public static ConfigurationFragment newInstance() {
            return new ConfigurationFragment();
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            View view;

            // With no container the fragment returns a null view, so no fields are filled and no
            // save listener is attached.
            if (container == null) {
                view = null;
            } else {

                view = inflater.inflate(R.layout.url_overrides, container, false);
                final Button saveButton = (Button) view.findViewById(R.id.configuration_save_btn);
                final EditText onlineCareBaseUrlText = (EditText) view.findViewById(R.id.configuration_online_care_base_url_text);
                final EditText umbrellaRestWSUrlText = (EditText) view.findViewById(R.id.configuration_umbrella_restws_url_text);

                // Pre-populate current values
                onlineCareBaseUrlText.setText(Utils.getOnlineCareBaseUrl(getActivity()));
                umbrellaRestWSUrlText.setText(Utils.getUmbrellaRestWSUrl(getActivity()));

                saveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        String onlineCareUrl = onlineCareBaseUrlText.getText().toString();
                        String umbrellaUrl = umbrellaRestWSUrlText.getText().toString();

                        // The online care URL is checked first, so when both are invalid only its
                        // dialog appears; the distinct tags keep the two error dialogs apart.
                        if (!URLUtil.isValidUrl(onlineCareUrl)) {
                            CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                                                                       "invalid_base_url",
                                                                       getString(R.string.url_overrides_online_care_base_url_invalid));
                            return;
                        }
                        if (!URLUtil.isValidUrl(umbrellaUrl)) {
                            CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                                                                       "invalid_umbrella_url",
                                                                       getString(R.string.url_overrides_umbrella_restws_url_invalid));
                            return;
                        }


                        // Saving happens only after both checks pass, so any invalid entry leaves
                        // both stored values unchanged.
                        saveConfigurableSharedPrefs(onlineCareUrl, umbrellaUrl);
                        showUpdatedAlertDialog(getActivity().getString(R.string.url_overrides_updated));

                    }

                });

            }

            return view;

        }

        /**
         * Builds a one-button dialog. Its positive click casts the host to
         * BaseApplicationFragmentActivity, so this fragment must live in such an activity, and
         * asks it to log in again. Its negative click does nothing.
         */
        private void showUpdatedAlertDialog(final String message) {

            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(message, R.string.misc_ok, true);

            final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(final int instanceId) {
                    ((BaseApplicationFragmentActivity) getActivity()).requestLogin(false);
                }

                @Override
                public void onNegativeClick(final int instanceId) {
                }
            };
            CustomAlertDialogFragment.showDialog(getActivity(), "configuration_updated", params, listener);

        }

        /**
         * Each value goes through its own editor and synchronous commit, so the first URL is
         * already stored before the second is written.
         */
        private void saveConfigurableSharedPrefs(final String onlineCareUrl, final String umbrellaUrl) {

            final SharedPreferences preferences = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            preferences.edit().putString("online_care_base_url", onlineCareUrl).commit();
            preferences.edit().putString("umbrella_restws_url", umbrellaUrl).commit();

        }

    }

}
