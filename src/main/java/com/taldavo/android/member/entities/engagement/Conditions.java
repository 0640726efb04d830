package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of conditions entries associated to an Engagement.
 */
public class Conditions implements Parcelable {
    /**
     * Never null after the no-arg constructor, but the other constructor, the setter and Gson can
     * all leave it null; the methods below check for that.
     */
    private List<MedicalHistoryItem> conditions;

    public Conditions() {
        conditions = new ArrayList<>();
    }

    public Conditions(List<MedicalHistoryItem> conditions) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.conditions = conditions;
    }

    public List<MedicalHistoryItem> getConditions() {
        return conditions;
    }

    public void setConditions(List<MedicalHistoryItem> conditions) {
        this.conditions = conditions;
    }

    /**
     * Checks if any of the Condition items have been modified.
     *
     * @return modified state of list of Conditions.
     */
    public boolean hasModifiedConditions() {
        boolean modified = false;
        if (conditions != null) {
            for (MedicalHistoryItem condition : conditions) {
                // Every element must be non-null; a null entry throws here. The search stops at
                // the first modified condition.
                if (condition.isModified()) {
                    modified = true;
                    break;
                }
            }
        }
        return modified;
    }

    /**
     * Returns an array of String termIds of all condition items that are currently selected and a null element for every condition item that is not selected.
     *
     * @return array of termIds, or null if there is no condition list
     */
    public String[] getSelectedConditionIds() {
        String[] reportedConditions = null;
        if (conditions != null) {
            // Positions line up with the list: for [X selected, Y not] the result is [X's termId,
            // null]; an empty list gives an empty array.
            reportedConditions = new String[conditions.size()];
            for (int i = 0; i < conditions.size(); i++) {
                final MedicalHistoryItem condition = conditions.get(i);
                if (condition.isSelected()) {
                    reportedConditions[i] = condition.getTermId();
                }
            }
        }
        return reportedConditions;
    }

    public static final Creator<Conditions> CREATOR = new Creator<Conditions>() {
        public Conditions createFromParcel(Parcel source) {
            final Gson gson = new Gson();
            // The no-arg constructor runs first and null fields are never written, so a null list
            // returns from the parcel as an empty list.
            return gson.fromJson(source.readString(), Conditions.class);
        }

        public Conditions[] newArray(int size) {
            return new Conditions[size];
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
        // Must stay a single string so createFromParcel reads it back in step.
        dest.writeString(gson.toJson(this));
    }
}
