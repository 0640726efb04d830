package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of allergy entries associated to an Engagement.
 */
public class Allergies implements Parcelable {
    /**
     * Never null after the no-arg constructor, but the other constructor, the setter and Gson can
     * all leave it null; both methods below allow for that.
     */
    private List<MedicalHistoryItem> allergies;

    public Allergies() {
        allergies = new ArrayList<>();
    }

    public Allergies(List<MedicalHistoryItem> allergies) {
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.allergies = allergies;
    }

    public List<MedicalHistoryItem> getAllergies() {
        return allergies;
    }

    public void setAllergies(List<MedicalHistoryItem> allergies) {
        this.allergies = allergies;
    }

    /**
     * Checks if any of the Allergy items have been modified.
     *
     * @return modified state of list of Allergies.
     */
    public boolean hasModifiedAllergies() {
        boolean modified = false;
        if (allergies != null) {
            for (MedicalHistoryItem allergy : allergies) {
                // Every element must be non-null; a null entry throws here. The loop stops at the
                // first modified item.
                if (allergy.isModified()) {
                    modified = true;
                    break;
                }
            }
        }
        return modified;
    }

    /**
     * Returns an array of String termIds of all allergy items that are currently selected and a null element for every allergy item that is not selected.
     *
     * @return array of termIds, or null if there is no allergy list
     */
    public String[] getSelectedAllergyIds() {
        String[] reportedAllergies = null;
        if (allergies != null) {
            // One slot per list entry, so index i always matches list position i. Example: [A
            // selected, B not, C selected] gives [A's termId, null, C's termId]; an empty list
            // gives an empty array.
            reportedAllergies = new String[allergies.size()];
            for (int i = 0; i < allergies.size(); i++) {
                final MedicalHistoryItem allergy = allergies.get(i);
                if (allergy.isSelected()) {
                    reportedAllergies[i] = allergy.getTermId();
                }
            }
        }
        return reportedAllergies;
    }

    public static final Creator<Allergies> CREATOR = new Creator<Allergies>() {
        public Allergies createFromParcel(Parcel source) {
            // Gson calls the no-arg constructor and then sets only keys present, and null fields
            // are never written, so a null list comes back as an empty list.
            final Gson gson = new Gson();
            return gson.fromJson(source.readString(), Allergies.class);
        }

        public Allergies[] newArray(int size) {
            return new Allergies[size];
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
