/*
 * Models one selectable email entry that is parcelled as a single Gson JSON string. Its equality
 * and hashing rest on the email text, ignoring case, plus the selected flag.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import com.google.gson.Gson;

public class WrapUpEmail implements Parcelable {

    private String email;
    private boolean selected;
    private boolean valid;
    private boolean readOnly = false;
    private boolean isPcp = false;

    public WrapUpEmail() {
        this.valid = true;
    }

    /**
     * An entry built from an address is read-only, while the no-arg one is editable; no setter
     * changes readOnly afterwards.
     */
    public WrapUpEmail(String email) {
        this.valid = true;
        this.email = email;
        this.readOnly = true;
    }

    public void select(boolean select) {
        this.selected = select;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isValid() {
        // Unselected entries always count as valid, and only a selected one reports its stored
        // flag. For example, selected=true with valid=false gives false, while selected=false with
        // valid=false gives true.
        return !this.selected || this.valid;
    }

    public void setValid(boolean value) {
        this.valid = value;
    }

    public boolean isPcp() {
        return this.isPcp;
    }

    public void setIsPcp(boolean value) {
        this.isPcp = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<WrapUpEmail> CREATOR = new Parcelable.Creator<WrapUpEmail>() {
        @Override
        public WrapUpEmail createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), WrapUpEmail.class);
        }

        @Override
        public WrapUpEmail[] newArray(int size) {
            return new WrapUpEmail[size];
        }
    };

    @Override
    public int hashCode() {
        // Lowercases with Locale.ROOT to follow the case-insensitive match in equals, then
        // multiplies by Boolean's hash, which is 1231 for true and 1237 for false. The email must
        // be non-null. Toggling selection changes the hash, so an entry must not be re-selected
        // while held in a hash set.
        return this.email.toLowerCase(Locale.ROOT).hashCode() * Boolean.valueOf(this.selected).hashCode();
    }


    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof WrapUpEmail &&
                this.getEmail().equalsIgnoreCase(((WrapUpEmail) obj).getEmail()) &&
                this.isSelected() == ((WrapUpEmail) obj).isSelected();
    }

}
