/*
 * Lets a member enter a group key and sends it through a headless responder fragment. On first
 * creation the activity requests an enrollment login if no account key is known. It then adds
 * GroupKeyFragment to settings_content and a tagged MemberUpdatesPollingResponderFragment in one
 * transaction. Saving validates the text and replaces any earlier UpdateGroupKeyResponderFragment
 * with a new one for the trimmed key. The responder reports to this activity's listener methods:
 * success shows a toast and returns to SettingsActivity, while an error is passed to the visible
 * fragment, which marks the field.
 */
package com.taldavo.android.member.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.UpdateGroupKeyResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

public class GroupKeyActivity extends BaseApplicationFragmentActivity
    implements UpdateGroupKeyResponderFragment.OnGroupKeyUpdatedListener {

    private static final String UPDATE_GROUP_KEY_RESPONDER_TAG = "UpdateGroupKeyResponder";
    private static final String GROUP_KEYS_DIALOG_TAG = "GroupKeysDialog";

    @Override

    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.settings_content);
        // Only on a fresh start; otherwise the framework restores both fragments.
        if (savedInstanceState == null) {

            MemberAppData memAppData = MemberAppData.getInstance();

            // A null account key triggers a login request marked with the "enrollment" flag, but
            // the fragments below are still added in the same pass.
            if (memAppData.getAccountKey() == null) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean("enrollment", true);
                requestLogin(false, bundle);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            GroupKeyFragment fragment = new GroupKeyFragment();
            ft.add(R.id.settings_content, fragment);

            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            // Added with a tag and no container, so this fragment has no view on screen.
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            ft.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGroupKeyUpdated(final String groupKey) {
        Toast.makeText(this, R.string.update_group_key_success_message, Toast.LENGTH_SHORT).show();
        Intent nextIntent = new Intent(this, SettingsActivity.class);
        // CLEAR_TOP removes the activities above an existing SettingsActivity in the task instead
        // of stacking a new copy over them.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextIntent);
        finish();
    }

    @Override
    public void onUpdateGroupKeyError(final RestClientError error) {

        // If an error occurred, handle it in the fragment
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is looked up by its container id; if it is not attached, the error is
        // ignored.
        GroupKeyFragment fragment = (GroupKeyFragment) fm.findFragmentById(R.id.settings_content);
        if (fragment != null) {
            fragment.handleError(error);
        }

    }

    public static class GroupKeyFragment extends TrackingFragment {

        protected static final String LOG_TAG = GroupKeyFragment.class.getName();
        private EditText groupKeyText;
        ImageView groupKeysIcon;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View GroupKeyView;
            // With no container there is no view, so the field, icon and button listeners are
            // never set up.
            if (container == null) {
                GroupKeyView = null;
            } else {

                GroupKeyView = inflater.inflate(R.layout.group_key, container, false);
                groupKeyText = (EditText) GroupKeyView.findViewById(R.id.groupKey_key);
                groupKeysIcon = (ImageView) GroupKeyView.findViewById(R.id.groupKey_hint);
                Button saveBtn = (Button) GroupKeyView.findViewById(R.id.groupKey_btn_Save);

                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateGroupKey();
                    }
                });

                groupKeysIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomAlertDialogFragment.showSimpleDialog(getActivity(), GROUP_KEYS_DIALOG_TAG, R.string.group_key_hintText);
                    }
                });

            }

            return GroupKeyView;
        }

        /**
         * Shows the same group key message on the field whatever the error holds, and moves focus
         * there so the user can correct the entry.
         */
        public void handleError(RestClientError error) {
           
                String errorTxt = getResources().getString(R.string.groupKey_error);
                groupKeyText.setError(errorTxt);
                groupKeyText.requestFocus();
        }

        private void updateGroupKey() {
            final String groupKey = groupKeyText.getText().toString().trim();

            // Utils.validateHasText decides whether the entry is acceptable; when it isn't, focus
            // returns to the field and no request is started.
            if (!Utils.validateHasText(getActivity(), groupKeyText, R.string.groupKey_error, 2)) {
                groupKeyText.requestFocus();
                return;
            }

            final FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Only one responder should live under this tag, so a leftover one from an earlier
            // attempt is removed in the same transaction that adds the new one.
            UpdateGroupKeyResponderFragment responder = (UpdateGroupKeyResponderFragment) fm.findFragmentByTag(UPDATE_GROUP_KEY_RESPONDER_TAG);

            // If the old responder is still around, remove it
            if (responder != null) {
                ft.remove(responder);
            }

            // The new responder carries the trimmed key, and its outcome arrives through
            // onGroupKeyUpdated or onUpdateGroupKeyError on the activity.
            responder = UpdateGroupKeyResponderFragment.newInstance(groupKey);
            ft.add(responder, UPDATE_GROUP_KEY_RESPONDER_TAG);

            ft.commit();

        }

    }

}
