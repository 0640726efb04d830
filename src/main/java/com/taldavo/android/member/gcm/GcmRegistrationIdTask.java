package com.taldavo.android.member.gcm;

import android.content.Context;
import android.util.Log;

import com.taldavo.android.member.entities.MemberAppData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * This Runnable attempts to register the device with the GCM servers on a
 * background thread.
 */
public class GcmRegistrationIdTask implements Runnable
{

    protected static final String LOG_TAG = GcmRegistrationIdTask.class
            .getName();
    private Context context;
    /**
     * Sender id passed to GCM registration.
     */
    private String projectNumber;

    /**
     * Default Constructor.
     *
     * @param context The {@link Context} in which the Registration occurs.
     */
    public GcmRegistrationIdTask(Context context, String projectNumber)
    {
        this.context = context;
        this.projectNumber = projectNumber;
    }

    /**
     * gcm.register blocks on network I/O, so this must run off the main thread.
     */
    @Override
    public void run()
    {
        // Check for Google Play Services
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // Without Google Play services nothing is registered, and any stored registration id is
        // left as it was.
        if (resultCode == ConnectionResult.SUCCESS)
        {
            Log.d(LOG_TAG, "Google Play services are available.");
            MemberAppData memberAppData = MemberAppData.getInstance();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // Register for a GCM registration id, and store this in
            // application data.
            String registrationId;
            try
            {
                registrationId = gcm.register(projectNumber);
                // Save GCM Registration id in App State.
                memberAppData.setGcmRegistrationId(registrationId);
                Log.d(LOG_TAG, "GCM Registration Id retrieved.");
            } catch (IOException e)
            {
                // A failed registration is only logged. It is not retried here, and the previously
                // stored id is kept.
                Log.d(LOG_TAG, "Unable to get registration id: " + e.getMessage());
            }

        }
    }
}
