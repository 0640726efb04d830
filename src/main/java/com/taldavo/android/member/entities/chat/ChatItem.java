package com.taldavo.android.member.entities.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.taldavo.android.member.entities.user.Gender;
import com.taldavo.android.member.entities.user.UserType;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * This class models the data for one chat message from an engagement history.
 */
public class ChatItem implements Parcelable {

    /**
     * Compared against the value from getMessageType.
     */
    public static final String MSGTYPE_ASSISTANTENTER = "AssistantEnter";

    private static final String LOG_TAG = ChatItem.class.getName();

    private String fullName;
    private String accountId;
    /**
     * The JSON key is the field name isProxyProvider, not the accessor name, so renaming the field
     * changes what Gson reads and writes.
     */
    private boolean isProxyProvider;
    private UserType userType;
    private Gender gender;
    private String message;
    /**
     * Gson uses this field name msgType as the key; the getMessageType and setMessageType
     * accessors have no effect on the JSON.
     */
    private String msgType;
    private String asstTitle;
    private String asstName;
    private String provFullName;
    private String provSpecialty;
    private String transferToProviderName;
    private String transferToProviderType;
    /**
     * The only value equals looks at, so it must be unique per message in a history for items to
     * be told apart.
     */
    private long ordinal;
    /**
     * A primitive, so it is false when the source data leaves it out.
     */
    private boolean self;
    private String memberName;

    /**
     * Constructor for this class.
     */
    public ChatItem() {
    }

    /**
     * @return Full name of the sender.
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @param fullName , Full name of the sender.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * @return accountId for the sender.
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * @param accountId for the sender.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * @return indicator for whether the sender is a proxy provider.
     */
    public boolean isProxyProvider() {
        return isProxyProvider;
    }

    /**
     * @param isProxyProvider indicator that the sender is a proxy provider.
     */
    public void setIsProxyProvider(boolean isProxyProvider) {
        this.isProxyProvider = isProxyProvider;
    }

    /**
     * @return the type of user.
     */
    public UserType getUserType() {
        return userType;
    }

    /**
     * @param userType, the type of user.
     */
    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    /**
     * @return gender of the sender.
     */
    public Gender getGender() {
        return gender;
    }

    /**
     * @param gender, gender of the sender.
     */
    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * @return the chat message sent.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message, the chat message sent.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the message type.
     */
    public String getMessageType() {
        return msgType;
    }

    /**
     * @param messageType, the message type.
     */
    public void setMessageType(String messageType) {
        this.msgType = messageType;
    }

    /**
     * @return the proxy provider title.
     */
    public String getAsstTitle() {
        return asstTitle;
    }


    /**
     * @param asstTitle , the proxy provider title.
     */
    public void setAsstTitle(String asstTitle) {
        this.asstTitle = asstTitle;
    }

    /**
     * @return full name of the proxy provider.
     */
    public String getAsstName() {
        return asstName;
    }

    /**
     * @param asstName, full name of the proxy provider.
     */
    public void setAsstName(String asstName) {
        this.asstName = asstName;
    }

    /**
     * @return full name of the provider.
     */
    public String getProvFullName() {
        return provFullName;
    }

    /**
     * @param provFullName, full name of the provider.
     */
    public void setProvFullName(String provFullName) {
        this.provFullName = provFullName;
    }

    /**
     * @return specialty of the provider.
     */
    public String getProvSpecialty() {
        return provSpecialty;
    }

    /**
     * @param specialty , specialty of the provider.
     */
    public void setProvSpecialty(String specialty) {
        this.provSpecialty = specialty;
    }

    /**
     * @return ordinal value for the message.
     */
    public long getOrdinal() {
        return ordinal;
    }

    /**
     * @param ordinal , ordinal value for the message.
     */
    public void setOrdinal(long ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * @return is the given sender the authenticated person
     */
    public boolean isSelf() {
        return self;
    }

    /**
     * @param self , determines if the given sender is the authenticated person
     */
    public void setSelf(boolean self) {
        this.self = self;
    }

    /**
     * @return the member's name.
     */
    public String getMemberName() {
        return memberName;
    }

    /**
     * @param memberName , the member's name.
     */
    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * @return If not null, indicates the type of provider to whom the member should
     * be transferred
     */
    public String getTransferToProviderType() {
        return transferToProviderType;
    }

    /**
     * @param transferToProviderType, If not null, indicates the type of provider to whom the member should
     * be transferred.
     */
    public void setTransferToProviderType(String transferToProviderType) {
        this.transferToProviderType = transferToProviderType;
    }

    /**
     * @return If not null, indicates the name of the provider to whom the member should be transferred.
     */
    public String getTransferToProviderName() {
        return transferToProviderName;
    }

    /**
     * @param transferToProviderName , If not null, indicates the name of the provider to whom the member should
     * be transferred.
     */
    public void setTransferToProviderName(String transferToProviderName) {
        this.transferToProviderName = transferToProviderName;
    }

    /**
     * @return the message decoded from URL-safe Base64 and HTML, or an empty string if it can't be decoded.
     */
    public String getDecodedMessage() {
        String message;
        try {
            // URL_SAFE expects '-' and '_' in place of '+' and '/'; NO_WRAP means no line breaks
            // are expected. Malformed input throws IllegalArgumentException.
            byte[] data = Base64.decode(this.message, Base64.URL_SAFE | Base64.NO_WRAP);
            // Android's default charset is UTF-8, so the bytes are read as UTF-8 before the HTML
            // is turned into plain text.
            message = Utils.fromHtml(new String(data)).toString();
        } catch (IllegalArgumentException e) {
            LogUtil.e(LOG_TAG, "Error decoding chat message");
            // A failed decode gives an empty string, never null, so callers can display it
            // directly.
            message = "";
        }
        return message;
    }

    /**
     * Match on the message ordinal
     *
     * @param o the object
     * @return true if o is a ChatItem with the same ordinal else false
     */
    @Override
    public boolean equals(Object o) {
        // null and non-ChatItem arguments fail instanceof and give false; two items with the same
        // ordinal are equal even if their text or sender differ.
        return !(!(o instanceof ChatItem)) && (this.ordinal == ((ChatItem) o).ordinal);
    }

    @Override
    public int hashCode() {
        return (int) (ordinal ^ (ordinal >>> 32));
    }

    /**
     * Mirror of writeToParcel: exactly one JSON string is read and rebuilt by Gson.
     */
    public static final Creator<ChatItem> CREATOR = new Creator<ChatItem>() {
        public ChatItem createFromParcel(Parcel source) {
            final Gson gson = new Gson();
            return gson.fromJson(source.readString(), ChatItem.class);
        }

        public ChatItem[] newArray(int size) {
            return new ChatItem[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(android.os.Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    public int describeContents() {
        // Only a string is written, so no flags.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    public void writeToParcel(Parcel dest, int flags) {
        final Gson gson = new Gson();
        // Null fields are left out of the JSON and stay null after unparceling.
        dest.writeString(gson.toJson(this));
    }
}
