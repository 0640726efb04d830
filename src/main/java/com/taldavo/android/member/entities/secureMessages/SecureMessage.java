package com.taldavo.android.member.entities.secureMessages;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.contacts.Recipient;
import com.google.gson.Gson;

import java.util.Comparator;

/**
 * A secure message of the member's Inbox or Sent box. Mailbox lists and the message detail both
 * arrive in this shape.
 */
public class SecureMessage implements Parcelable {

    /**
     * Marks where the quoted earlier message starts in the body of a reply or forward.
     */
    private static final String HORIZONTAL_DIVIDER = "#msgHorizontalDivider";

    private Identity id;
    private Contact sender;
    /**
     * Set when an assistant sent the message on behalf of the sender.
     */
    private Contact onBehalfOf;
    private Recipient[] recipients;
    private String subject;
    /**
     * The title of the message's topic; topicTypeKey is its key.
     */
    private String topicType;
    private String topicTypeKey;
    /**
     * HTML text. In a reply or forward the quoted earlier message follows a divider marker.
     */
    private String body;
    /**
     * When the message was sent, in milliseconds since the epoch.
     */
    private long timestamp;
    /**
     * What the member was charged for the provider's answer; 0 when nothing.
     */
    private float cost;
    private String currencyCode;
    private String disposition;
    private String dispositionDetail;
    private Attachment[] attachments;
    private boolean systemNotification;
    private boolean unread;
    private boolean replied;
    /**
     * Set on a message that a mailbox refresh reports as deleted since the last one.
     */
    private boolean deleted;

    public Identity getId() {
        return id;
    }

    public Contact getSender() {
        return sender;
    }

    public Contact getOnBehalfOf() {
        return onBehalfOf;
    }

    public Recipient[] getRecipients() {
        return recipients;
    }

    public String getSubject() {
        return subject;
    }

    public String getTopicType() {
        return topicType;
    }

    public String getTopicTypeKey() {
        return topicTypeKey;
    }

    public String getBody() {
        return body;
    }

    /**
     * The part of the body that this message adds, without the quoted earlier message of a reply
     * or forward, for the mailbox list. Never null.
     */
    public String getBodyPreview() {
        if (body == null) {
            return "";
        }
        final int dividerIndex = body.indexOf(HORIZONTAL_DIVIDER);
        return (dividerIndex > -1 ? body.substring(0, dividerIndex) : body).trim();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getCost() {
        return cost;
    }

    public boolean hasCost() {
        return cost > 0;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDisposition() {
        return disposition;
    }

    public String getDispositionDetail() {
        return dispositionDetail;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    public int getAttachmentCount() {
        return (attachments == null) ? 0 : attachments.length;
    }

    public boolean isSystemNotification() {
        return systemNotification;
    }

    /**
     * A reply goes to the sender, so only a message from a provider who accepts secure messages
     * can be answered: the same rule the new message screen applies to its recipients. System
     * notifications and the member's own sent messages cannot.
     */
    public boolean canReply() {
        return !systemNotification && sender != null && "PROVIDER".equalsIgnoreCase(sender.getUserType())
                && sender.isAcceptsSecureMessages();
    }

    public boolean isUnread() {
        return unread;
    }

    public void setIsUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isReplied() {
        return replied;
    }

    public void setIsReplied(boolean replied) {
        this.replied = replied;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole message, attachments' descriptions included, goes into the parcel as one Gson
     * JSON string; CREATOR reads exactly that one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<SecureMessage> CREATOR = new Parcelable.Creator<SecureMessage>() {
        @Override
        public SecureMessage createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), SecureMessage.class);
        }

        @Override
        public SecureMessage[] newArray(int size) {
            return new SecureMessage[size];
        }
    };

    /**
     * A file attached to a message. Its contents are downloaded separately.
     */
    public static class Attachment {

        private Identity id;
        private String name;
        /**
         * MIME type, e.g. "image/jpeg".
         */
        private String type;
        /**
         * Size in bytes.
         */
        private long size;
        /**
         * The downloaded bytes. Transient: they are kept in memory only, never in JSON or a parcel.
         */
        private transient byte[] attachmentContents;

        public Identity getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public long getSize() {
            return size;
        }

        public byte[] getAttachmentContents() {
            return attachmentContents;
        }

        public void setAttachmentContents(byte[] attachmentContents) {
            this.attachmentContents = attachmentContents;
        }
    }

    /**
     * How a new message relates to its source message. The name is what the send request reports
     * as the action type.
     */
    public enum ActionType implements Parcelable {
        Reply,
        Forward;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }

        public static final Parcelable.Creator<ActionType> CREATOR = new Parcelable.Creator<ActionType>() {
            @Override
            public ActionType createFromParcel(Parcel in) {
                return ActionType.valueOf(in.readString());
            }

            @Override
            public ActionType[] newArray(int size) {
                return new ActionType[size];
            }
        };
    }

    /**
     * Orders a mailbox newest first.
     */
    public static class MessageComparator implements Comparator<SecureMessage> {
        @Override
        public int compare(SecureMessage first, SecureMessage second) {
            return (first.timestamp < second.timestamp) ? 1 : ((first.timestamp == second.timestamp) ? 0 : -1);
        }
    }
}
