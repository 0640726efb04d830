/*
 * Host part standing in for the platform's search service: as on a device, an activity's searchable
 * configuration is its manifest meta-data "android.app.searchable" (an xml resource), which Robolectric's own
 * search manager does not read. With it a SearchView sends its query to that activity as ACTION_SEARCH.
 */
package com.taldavo.android.member.host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

@Implements(SearchManager.class)
public class ShadowSearchManagerHost {

    private static final String SEARCHABLE = "android.app.searchable";

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo activity = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            if (activity.metaData == null || activity.metaData.getInt(SEARCHABLE) == 0) {
                return null;
            }
            XmlPullParser xml = context.getResources().getXml(activity.metaData.getInt(SEARCHABLE));
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, componentName));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
