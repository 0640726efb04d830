// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (play-services-gcm is not served): registers without a server and reads message intents.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers this install for push messages and tells the kinds of received messages apart.
 * There is no GCM server: the registration id is generated once per install and sender, and
 * kept in this app's preferences.
 */
public class GoogleCloudMessaging {

    /** Message type of a plain message sent by the app's server. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Extra of a message intent that names a special message type. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final String PREFS_NAME = "com.google.android.gms.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id:";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Registers this install with the given senders. The same senders always get the same id on
     * this install; the first registration makes it.
     *
     * @return the registration id
     * @throws IOException when no sender id is given
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = KEY_REGISTRATION_ID + senders;
        String registrationId = prefs.getString(key, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            prefs.edit().putString(key, registrationId).commit();
        }
        return registrationId;
    }

    /**
     * The type of a received message: the intent's "message_type" extra for a special message
     * (such as "deleted_messages" or "send_error"), else MESSAGE_TYPE_MESSAGE for a plain message.
     *
     * @param intent the message intent as the receiver got it
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
