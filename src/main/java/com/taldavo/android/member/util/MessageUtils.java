package com.taldavo.android.member.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.messages.AbstractMessageDetailActivity;
import com.taldavo.android.member.activity.messages.MessageDetailInboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailSentActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.messages.OnMessageStatusChangedListener;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.fragment.MessageReadResponderFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utils class for common messaging methods
 *
 */
public class MessageUtils {

    private static final String LOG_TAG = MessageUtils.class.getName();

    /**
     * Returns {@code message}'s sender's name formatted for the mailbox by localized format R.string.format_name_withoutMiddleInitial
     * containing the sender's first and last names. For system notifications the localized system sender name is returned.
     *
     * @param context {@link Context} for retrieving localized format. (Activity or Application, recommend activity/or handler)
     * @param message {@link SecureMessage} from which to retrieve the sender's name.
     * @return the sender's name
     */
    public static String getSenderNameFormattedForMailbox(Context context, SecureMessage message) {
        return message.isSystemNotification() ? context.getString(R.string.secureMessage_systemMessageSenderName) : getNameFormattedForMailbox(
                context, message.getSender());
    }

    /**
     * Returns {@code message}'s recipients' names formatted for the mailbox by localized format R.string.format_name_withoutMiddleInitial
     * containing each recipient's first and last names.
     * If there is more than one recipient the returned string is separated by a semi-colon and a space. for example:
     * firstname lastname(; {nameformat}...)
     *
     * @param context {@link Context} for retrieving localized format. (Activity or Application, recommend activity/or handler)
     * @param message {@link SecureMessage} from which to retrieve the recipients' names.
     * @return a string of the recipients names concatenated together, seperated by "; "
     */
    public static String getRecipientNamesFormattedForMailbox(Context context, SecureMessage message) {
        return getNamesFormattedForMailbox(context, message.getRecipients());
    }

    private static String getNamesFormattedForMailbox(Context context, Contact[] contacts) {
        StringBuilder sb = new StringBuilder();

        // A null first contact adds nothing, yet later names are still preceded by "; ". Two
        // contacts give name1 + "; " + name2, and an empty array gives "".
        if (contacts.length > 0 && contacts[0] != null) {
            sb.append(getNameFormattedForMailbox(context, contacts[0]));
        }

        for (int i = 1; i < contacts.length; i++) {
            sb.append("; ");
            sb.append(getNameFormattedForMailbox(context, contacts[i]));
        }

        return sb.toString();
    }

    private static String getNameFormattedForMailbox(Context context, Contact contact) {
        String nameFormat = context.getString(R.string.format_name_withoutMiddleInitial);
        // A null contact becomes an empty name. Names are formatted in the app's supported locale.
        return (contact != null) ? String.format(Utils.getSupportedLocale(context), nameFormat, contact.getFirstName(),
                contact.getLastName()) : "";
    }

    /**
     * Creates a file from {@code attachment}'s contents and name.
     * <p/>
     * The created file is placed in the directory defined by {@link Environment#getExternalStorageDirectory()}
     * <p/>
     *
     * @param attachment {@link com.taldavo.android.member.entities.secureMessages.SecureMessage.Attachment}
     */
    public static void createAttachmentFile(SecureMessage.Attachment attachment) {
        createAttachmentFile(attachment.getAttachmentContents(), attachment.getName());
    }

    /**
     * Creates a file from {@code attachmentContents} and {@code attachmentFileName}.
     * <p/>
     * The created file is placed in the directory defined by {@link Environment#getExternalStorageDirectory()}
     * <p/>
     *
     * @param attachmentContents - byte[] of the attachment contents
     * @param attachmentFileName - String of the attachment name
     */
    public static void createAttachmentFile(byte[] attachmentContents, String attachmentFileName) {

        File file = getAttachmentFile(attachmentFileName);
        if (file == null) {
            LogUtil.e(LOG_TAG, "attachment file name does not resolve to a file in the storage directory");
            return;
        }
        try {
            // createNewFile leaves an existing file in place, so the exists check passes either
            // way and a same-named attachment is overwritten.
            file.createNewFile();
            if (file.exists()) {
                FileOutputStream fOut = new FileOutputStream(file);
                try {
                    fOut.write(attachmentContents);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                LogUtil.d(LOG_TAG, "file created: " + file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves {@code attachmentFileName} within {@link Environment#getExternalStorageDirectory()}.
     *
     * @return the file, or null if the name does not resolve to a file inside that directory
     */
    private static File getAttachmentFile(String attachmentFileName) {
        File baseDir = Environment.getExternalStorageDirectory();
        // The name is joined to the base path as a string, so it may contain separators or "..".
        File file = new File(baseDir + File.separator + attachmentFileName);
        try {
            String basePath = baseDir.getCanonicalPath();
            // Without the trailing separator, a base of /a/b would also accept /a/bc/x.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            // The canonical path resolves ".." and links. A name such as "../x" resolves outside
            // the base directory and yields null.
            return file.getCanonicalPath().startsWith(basePath) ? file : null;
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "unable to resolve attachment file path", e);
            return null;
        }
    }

    /**
     * Opens up an activity for {@code attachment}'s type, if the attachment file exists.  If the device has no viewing activity
     * for the attachment type an alert dialog is shown to
     * notify the user of such.
     *
     * @param context    {@link Context}
     * @param attachment {@link com.taldavo.android.member.entities.secureMessages.SecureMessage.Attachment}
     */
    public static void viewAttachment(Context context, SecureMessage.Attachment attachment) {

        if (attachment != null) {
            String type = attachment.getType();

            File attachmentFile = getAttachmentFile(attachment.getName());

            // A missing or out-of-directory file does nothing, and no dialog is shown.
            if (attachmentFile != null && attachmentFile.exists()) {
                Uri path = Uri.fromFile(attachmentFile);
                Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
                viewFileIntent.setDataAndType(path, type);
                viewFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    context.startActivity(viewFileIntent);

                } catch (ActivityNotFoundException e) {
                    // This cast requires context to be a FragmentActivity whenever no viewer
                    // activity exists.
                    CustomAlertDialogFragment.showSimpleDialog((FragmentActivity) context, "error_messages",
                            R.string.readMessage_unsupportedAttachment_text);
                }

            }
        }
    }

    /**
     * Displays {@code message} according to its {@code mailboxType} in {@code containerViewId}. This includes creating
     * the {@code bundle}, setting a fade transition, and committing the transaction.
     *
     * @param fm
     * @param containerViewId
     * @param message
     * @param mailboxType
     */
    public static void showMessageDetails(FragmentManager fm, int containerViewId, SecureMessage message, MessageConstants.MailboxType mailboxType) {

        Bundle args = new Bundle();
        // The detail fragment receives the message under the key "message".
        args.putParcelable("message", message);
        AbstractMessageDetailActivity.MessageDetailFragment details = getMessageDetailFragment(mailboxType, args);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerViewId, details);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Creates the fragment for the message detail view that corresponds to the {@code mailboxType}.
     * The arguments are set on the returned fragment.
     *
     * @param mailboxType
     * @param args
     *
     * @return the inbox fragment for the inbox, otherwise the sent fragment
     */
    public static AbstractMessageDetailActivity.MessageDetailFragment getMessageDetailFragment(MessageConstants.MailboxType mailboxType, Bundle args) {

        AbstractMessageDetailActivity.MessageDetailFragment fragment;

        // Every mailbox type other than INBOX, including null, gets the sent fragment.
        if (mailboxType == MessageConstants.MailboxType.INBOX) {
            fragment = new MessageDetailInboxActivity.MessageDetailInboxFragment();
        } else {
            fragment = new MessageDetailSentActivity.MessageDetailSentFragment();
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Marks message as read using a {@link MessageReadResponderFragment}.
     *
     * @param fm          - {@link FragmentManager}
     * @param message     - {@link SecureMessage}
     * @param listener    - {@link OnMessageStatusChangedListener}
     * @param updateCount - {@code boolean}
     */
    public static void markMessageAsRead(FragmentManager fm, SecureMessage message, OnMessageStatusChangedListener listener, boolean updateCount) {
        //mark as read unless it's already marked.
        if (message.isUnread()) {
            FragmentTransaction ft = fm.beginTransaction();

            // if a previous responder fragment exists, remove it.
            MessageReadResponderFragment responder = (MessageReadResponderFragment) fm
                    .findFragmentByTag("MessageReadResponder");
            if (responder != null) {
                // Removing the old responder and adding the new one in the same transaction leaves
                // at most one fragment under this tag.
                ft.remove(responder);
            }

            // create a new responder fragment and tell it to process the mark as read.
            responder = MessageReadResponderFragment.newInstance(message);
            ft.add(responder, "MessageReadResponder");

            // Tell the listener the message's status changed
            String messageId = message.getId().getPersistentId();
            OnMessageStatusChangedListener.MessageStatusChange statusChange = OnMessageStatusChangedListener.MessageStatusChange.READ;

            // The listener hears of the READ change before the transaction is committed.
            // commitAllowingStateLoss lets the commit run even after the activity state has been
            // saved.
            listener.onMessageStatusChanged(messageId, statusChange, updateCount);
            ft.commitAllowingStateLoss();
        }
        // else ... the message is no longer unread. do nothing.
    }


    /**
     * generates the intent for the replying or forwarding of a message.
     *
     * @param context
     * @param message
     * @param actionType
     * @param mailboxType
     *
     * @return the intent, or null if {@code message} is null
     */
    public static Intent getNewMessageIntentForReplyOrForward(Context context, SecureMessage message, Parcelable actionType, MessageConstants.MailboxType mailboxType) {
        if (null == message) {
            //return a null intent
            return null;
        }

        Intent intent = new Intent(context, NewMessageActivity.class);
        intent.putExtra("srcMsg", message);
        intent.putExtra("actionType", actionType);
        intent.putExtra("dualPane", false);
        // mailboxType must not be null here, because toString is called on it.
        intent.putExtra("mailboxType", mailboxType.toString());

        return intent;

    }
}
