package com.taldavo.android.member.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldavo.android.member.util.LogUtil;

import java.io.IOException;

/**
 * Base for a receiver of the C2DM broadcasts: registration results and messages. The subclass
 * names the sender id and receives each broadcast as a callback.
 */
public abstract class C2DMBaseReceiver extends BroadcastReceiver {

    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String LOG_TAG = C2DMBaseReceiver.class.getSimpleName();

    private final String senderId;

    public C2DMBaseReceiver(final String senderId) {
        this.senderId = senderId;
    }

    /**
     * A message from the sender arrived.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Registration failed with the given error id.
     */
    public abstract void onError(Context context, String errorId);

    /**
     * The device was registered; the id must reach the server that sends the messages.
     */
    public abstract void onRegistered(Context context, String registrationId) throws IOException;

    /**
     * The device was unregistered.
     */
    public abstract void onUnregistered(Context context);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            handleRegistration(context, intent);
        } else if (RECEIVE_ACTION.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    private void handleRegistration(final Context context, final Intent intent) {
        final String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        final String error = intent.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            onError(context, error);
        } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            onUnregistered(context);
        } else if (registrationId != null) {
            try {
                onRegistered(context, registrationId);
            } catch (final IOException e) {
                LogUtil.e(LOG_TAG, "registration id could not be sent", e);
            }
        }
    }
}
