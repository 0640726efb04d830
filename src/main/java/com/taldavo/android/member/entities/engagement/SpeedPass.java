/*
 * Holds a handful of flags, an Identity and a Dependent behind plain accessors. It crosses Android
 * component boundaries as one Gson JSON string, written by writeToParcel and parsed back by
 * CREATOR.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.member.Dependent;
import com.google.gson.Gson;

public class SpeedPass implements Parcelable {

    private Identity engagementId;
    private boolean isSpeedPassEligible;
    private boolean isCancelled;
    private boolean isWaived;
    private boolean hasDependents;
    private Dependent dependent;

    public Identity getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    /**
     * Accessor names differ from field names: this reads isSpeedPassEligible, and the cancellation
     * and waiver accessors read isCancelled and isWaived. Gson keys the JSON on those field names,
     * so renaming a field changes the parcelled key even though the accessors stay the same.
     */
    public boolean getSpeedPassEligible() {
        return isSpeedPassEligible;
    }

    public void setSpeedPassEligible(boolean speedPassEligible) {
        this.isSpeedPassEligible = speedPassEligible;
    }

    public boolean getEngagementCancelled() {
        return isCancelled;
    }

    public void setEngagementCancelled(boolean cancelled) {
        this.isCancelled = cancelled;
    }

    public boolean getEngagementCostWaived() {
        return isWaived;
    }

    public void setEngagementCostWaived(boolean costWaived) {
        this.isWaived = costWaived;
    }

    public boolean getHasDependents() {
        return hasDependents;
    }

    public void setHasDependents(boolean hasDependents) {
        this.hasDependents = hasDependents;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // The nested Identity and Dependent are serialized by reflection too; a null one is left
        // out and reads back as null.
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<SpeedPass> CREATOR = new Parcelable.Creator<SpeedPass>() {
        @Override
        public SpeedPass createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Fields missing from the JSON keep their default of false or null.
            return gson.fromJson(in.readString(), SpeedPass.class);
        }

        @Override
        public SpeedPass[] newArray(int size) {
            return new SpeedPass[size];
        }
    };
}
