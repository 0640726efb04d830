package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.google.gson.Gson;

/**
 * The Subscription class represents a health plan subscription entered or selected by the Member.
 *  A Subscription does not have its own Id and therefore is not an Identity type.
 * 
 */
public class Subscription implements Parcelable {

    /**
     * Wrapper types let primarySubscriber and subscriberRelationship stay null, meaning unset.
     */
    private Identity healthPlanId;
    private HealthPlan healthPlan;
    private String subscriberId;
    private String suffix;
    private Boolean primarySubscriber;
    private Integer subscriberRelationship;
    private String subscriberFirstName;
    private String subscriberLastName;
    private String subscriberDateOfBirth;

    public Subscription() {
    }

    /**
     * Create a new Subscription from an existing one. This is a non-deep copy, health plan objects will be the same ref. Copied subscription parameters may
     * then be changed without affecting this Subscription.
     * 
     * @param s The existing Subscription to copy.
     */
    public Subscription(Subscription s) {
        // Copies through the getters, so an empty suffix, first name or last name becomes null in
        // the copy. Date of birth and subscriber id are copied as they are.
        healthPlanId = s.getHealthPlanId();
        healthPlan = s.getHealthPlan();
        subscriberId = s.getSubscriberId();
        suffix = s.getSuffix();
        // May be null if the source never had it set.
        primarySubscriber = s.isPrimarySubscriber();
        subscriberRelationship = s.getSubscriberRelationship();
        subscriberFirstName = s.getSubscriberFirstName();
        subscriberLastName = s.getSubscriberLastName();
        subscriberDateOfBirth = s.getSubscriberDateOfBirth();
    }

    public Identity getHealthPlanId() {
        return healthPlanId;
    }

    public void setHealthPlanId(Identity healthPlanId) {
        this.healthPlanId = healthPlanId;
    }

    public HealthPlan getHealthPlan() {
        return healthPlan;
    }

    public void setHealthPlan(HealthPlan healthPlan) {
        this.healthPlan = healthPlan;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    /**
     * Get the (nullable) suffix value for the subscriber/dependent of this subscription. Note that an empty value of "" will be converted to this method
     * returning null.
     * 
     * @return The subscriber/dependent's suffix.
     */
    public String getSuffix() {
        // Only suffix, first name and last name turn "" into null. The stored field keeps the
        // empty string.
        return ((suffix != null) && !suffix.equals("")) ? suffix : null;
    }

    /**
     * Sets the suffix for the subscriber/dependent of this subscription.
     * 
     * @param suffix The Subscriber/dependent's suffix, not required.
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Boolean isPrimarySubscriber() {
        return primarySubscriber;
    }

    /**
     * Takes a primitive, so once set the flag cannot be put back to null through this setter.
     */
    public void setPrimarySubscriber(boolean primarySubscriber) {
        this.primarySubscriber = primarySubscriber;
    }

    public Integer getSubscriberRelationship() {
        return subscriberRelationship;
    }

    public void setSubscriberRelationship(Integer subscriberRelationship) {
        this.subscriberRelationship = subscriberRelationship;
    }

    /**
     * Get the (nullable) first name of the subscriber for this subscription. Note that an empty value of "" will be converted to this method returning null.
     * 
     * @return The first name of the subscriber for this subscription.
     */
    public String getSubscriberFirstName() {
        return ((subscriberFirstName != null) && !subscriberFirstName.equals("")) ? subscriberFirstName : null;
    }

    /**
     * Sets the first name of the subscriber for this subscription.
     * 
     * @param subscriberFirstName The first name of the subscriber for this subscription, not required.
     */
    public void setSubscriberFirstName(String subscriberFirstName) {
        this.subscriberFirstName = subscriberFirstName;
    }

    /**
     * Get the last name of the subscriber for this subscription. Note that an empty value of "" will be converted to this method returning null.
     * 
     * @return The last name of the subscriber for this subscription.
     */
    public String getSubscriberLastName() {
        return ((subscriberLastName != null) && !subscriberLastName.equals("")) ? subscriberLastName : null;
    }

    /**
     * Sets the last name of the subscriber for this subscription.
     * 
     * @param subscriberLastName The last name of the subscriber for this subscription, not required.
     */
    public void setSubscriberLastName(String subscriberLastName) {
        this.subscriberLastName = subscriberLastName;
    }

    public String getSubscriberDateOfBirth() {
        return subscriberDateOfBirth;
    }

    public void setSubscriberDateOfBirth(String subscriberDateOfBirth) {
        this.subscriberDateOfBirth = subscriberDateOfBirth;
    }

    /*
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object, including the nested health plan, goes as one Gson JSON string. Every
        // field must stay Gson-serializable, and flags are ignored. Gson omits null fields by
        // default, so they read back as null.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        public Subscription createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Must mirror writeToParcel, reading exactly one string.
            return gson.fromJson(in.readString(), Subscription.class);
        }

        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

}
