package com.taldavo.android.member.entities.contacts;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.provider.info.TopicType;

/**
 * A person who sends or can receive secure messages: a provider the member may write to, or the
 * sender of a message.
 */
public class Contact {

    private Identity id;
    private String firstName;
    private String lastName;
    private String displayName;
    /**
     * The kind of user, e.g. "PROVIDER" or "MEMBER".
     */
    private String userType;
    private boolean acceptsSecureMessages;
    /**
     * The topics a message to this contact can be about.
     */
    private TopicType[] topicTypes;

    public Identity getId() {
        return id;
    }

    public void setId(Identity id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * A contact built on the device from a provider has no display name of its own; it then shows
     * as first and last name, e.g. "Ann Lee".
     */
    public String getDisplayName() {
        if (displayName == null && (firstName != null || lastName != null)) {
            return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isAcceptsSecureMessages() {
        return acceptsSecureMessages;
    }

    public TopicType[] getTopicTypes() {
        return topicTypes;
    }

    public void setTopicTypes(TopicType[] topicTypes) {
        this.topicTypes = topicTypes;
    }
}
