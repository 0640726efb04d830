package com.taldavo.android.member.gcm;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handler for messages received through Google Cloud Messaging (GCM).
 */
public class GcmMessageHandler extends IntentService
{

    /**
     * This property indicates the type of push notification being sent from
     * the app backend.
     */
    public static final String TYPE = "type";

    /**
     * This is the message being sent through push notification. The message
     * may be a platform system message sent from the app backend.
     */
    public static final String MESSAGE = "message";

    /**
     * This property indicates a persistent identifier for the message
     * received in push notification.
     */
    public static final String MESSAGE_PERSISTENT_ID = "persistent_id";

    /**
     * This constant indicates the Type of notification received from the App
     * Backend. This constant denotes a new Message notification.
     */
    public static final String NEW_MESSAGE = "new_message";

    /**
     * This property holds the new unread message count of an Unread Count
     * Changed Notification.
     */
    public static final String UNREAD_COUNT = "unread_count";

    /**
     * This constant indicates the Type of notification received from the App
     * Backend. This constant denotes an Unread Count Changed Notification.
     */
    public static final String UNREAD_COUNT_CHANGED = "unread_count_changed";

    /**
     * Every notification uses the same id, so a new one replaces the one already shown instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    protected static final String LOG_TAG = GcmMessageHandler.class.getName();
    private NotificationManager notificationManager;

    /**
     * Default Constructor.
     */
    public GcmMessageHandler()
    {
        // The name passed to IntentService names its worker thread.
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // If the running Application is not MyApplication, application stays null and
        // notifications are never suppressed.
        MyApplication application = null;
        Application base = getApplication();
        if (base instanceof MyApplication)
            application = ((MyApplication) base);

        // Messages with no extras are dropped, but the wakeful intent is still completed below.
        if (!extras.isEmpty())
        {
            boolean isSuppressNotifications = (application != null)
                    ? application.isSuppressNotifications()
                    : false;
            /**
             * Only regular GCM messages are handled; any other message type
             * is ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                Log.d(LOG_TAG, "Received Push Notification: " + extras.toString());

                String notificationType = extras.getString(TYPE);
                // Unread count updates are applied before the suppression check, so they take
                // effect even while notifications are suppressed.
                if (UNREAD_COUNT_CHANGED.equals(notificationType))
                {
                    String unreadCountValue = extras.getString(UNREAD_COUNT);
                    // unread_count must be a decimal integer string. Integer.parseInt throws
                    // NumberFormatException for null or non-numeric values.
                    MemberAppData.getInstance().setUnreadCount(
                            Integer.parseInt(unreadCountValue));
                } else if (!isSuppressNotifications)
                {
                    // suppressed notifications are not displayed
                    if (NEW_MESSAGE.equals(notificationType))
                    {
                        String msg = getString(R.string.push_notification_message_received);
                        Intent resultIntent = new Intent(GcmMessageHandler.this,
                                InboxActivity.class);
                        // If InboxActivity is already in the task, the activities above it are
                        // cleared and it is brought forward, instead of a second copy being
                        // started.
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing
                        // PendingIntent for the same activity and only updates its extras.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        sendNotification(msg, pendingIntent);
                    } else
                    {
                        String msg = extras.getString(MESSAGE);
                        if (!TextUtils.isEmpty(msg))
                        {
                            // at the moment, all other push messages are sent to the providers list
                            Intent resultIntent = new Intent(GcmMessageHandler.this,
                                    ShowPracticeProvidersActivity.class);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            sendNotification(msg, pendingIntent);
                        } else
                            Log.d(LOG_TAG, "Not sending notification because no message content found");
                    }
                }
            }
        }
        // Reached on every path, including ignored message types and suppressed notifications, so
        // the wakeful hold taken when this service was started is always released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Show a notification with the given message on the user's device.
     *
     * @param message             The message being shown in the notification.
     * @param resultPendingIntent The ResultIntent to be launched when the
     *                            notification is tapped.
     */
    private void sendNotification(String message,
            PendingIntent resultPendingIntent)
    {
        notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        // Auto-cancel removes the notification when it is tapped. BigTextStyle lets the full
        // message show when expanded, while the content text is the collapsed one-line view.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message).setContentIntent(resultPendingIntent);

        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
