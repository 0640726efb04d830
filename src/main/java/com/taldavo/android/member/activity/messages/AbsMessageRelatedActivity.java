/*
 * Supplies the action bar title hooks that the menu drawer base activity uses to read and restore
 * titles for message screens; an empty restored title falls back to the activity's own label, or
 * the app name if that lookup fails.
 */
package com.taldavo.android.member.activity.messages;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;

/**
 * Base class for message-related activity level classes
 */
public abstract class AbsMessageRelatedActivity extends AbsMenuDrawerActivity {

    @Override
    protected String getLastTitleForMenuDrawer() {
        // Returns the title as plain text, dropping any styling in the CharSequence.
        return getSupportActionBar().getTitle().toString();
    }

    @Override
    protected void setTitleFromMenuDrawer(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    @Override
    protected void setTitleFromMenuDrawer(String title) {
        if (TextUtils.isEmpty(title)) {
            try {
                // Null or empty title: use the label resource declared for this activity's
                // component.
                getSupportActionBar().setTitle(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes);
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.d(LOG_TAG, "couldn't get default name for activity for some reason", e);
                // Falls back to the app name when the activity's info can't be found.
                getSupportActionBar().setTitle(R.string.app_name);
            }
        }
        else {
            getSupportActionBar().setTitle(title);
        }
    }
}
