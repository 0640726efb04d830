/*
 * Holds the settings for one custom alert dialog and carries them across a Parcel as a single JSON
 * string. The settings are a message, up to two buttons with text or resource ids and text styles,
 * a deprecated title, an image id, width factors for phones and tablets, and whether the dialog
 * can be cancelled. writeToParcel turns the whole object into JSON with Gson, and CREATOR parses
 * that same string back, so a new field travels with no extra parcel code. The build methods set
 * the button count, flags and ids together, while each plain setter changes only its own field and
 * leaves the others as they were.
 */
package com.taldavo.android.member.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class CustomAlertDialogBuilderParams implements Parcelable {

    private int customDialogImage = 0;
    /**
     * Default width factors are 0.85 for phones and 0.6 for tablets; the fragment passes the whole
     * params object to sizeDialogView.
     */
    private double widthScalingPhone = .85;
    private double widthScalingTablet = .6;
    /**
     * The fragment still reads this field: text is used before the resource id, and the dialog
     * drops its title bar only when this is null and titleResId is 0.
     */
    private @Deprecated
    CharSequence titleText;
    private @Deprecated
    int titleResId;
    private boolean hasPositiveButton = false;
    private boolean hasNegativeButton = false;
    /**
     * Zero hides the whole button panel in the fragment, whatever the has-button flags say. One
     * puts the button in the middle slot, and two uses the outer slots. Nothing keeps this count
     * in step with the flags except the build methods.
     */
    private int numButtons = 0;
    /**
     * When both are set, the fragment shows this text and ignores messageResId.
     */
    private CharSequence messageText;
    private int messageResId;
    /**
     * For each button the fragment uses the text when it is non-null and falls back to the
     * resource id only otherwise.
     */
    private CharSequence negativeButtonText;
    private int negativeButtonResId;
    private CharSequence positiveButtonText;
    private int positiveButtonResId;
    /**
     * Zero keeps the layout's own text appearance; any other value is applied with
     * setTextAppearance.
     */
    private int negativeButtonTextStyleId;
    private int positiveButtonTextStyleId;
    /**
     * Controls only whether Back closes the dialog, through DialogFragment.setCancelable. Touches
     * outside the dialog never close it.
     */
    private boolean cancelable;

    /**
     * Rebuilds an instance from the one JSON string written by writeToParcel, using the same Gson
     * setup so CharSequence fields parse back.
     */
    public static final Parcelable.Creator<CustomAlertDialogBuilderParams> CREATOR = new Parcelable.Creator<CustomAlertDialogBuilderParams>() {
        public CustomAlertDialogBuilderParams createFromParcel(Parcel in) {
            Gson gson = createGson();
            return gson.fromJson(in.readString(), CustomAlertDialogBuilderParams.class);
        }

        public CustomAlertDialogBuilderParams[] newArray(int size) {
            return new CustomAlertDialogBuilderParams[size];
        }
    };

    public CustomAlertDialogBuilderParams() {
    }

    /**
     * A new Gson is built for each write and read. The CharSequence adapter is wrapped in nullSafe
     * so null fields become JSON null and come back null, without reaching write, where toString
     * would fail.
     */
    private static Gson createGson() {
        return new GsonBuilder().registerTypeAdapter(CharSequence.class, new TypeAdapter<CharSequence>() {
            @Override
            public void write(JsonWriter out, CharSequence value) throws IOException {
                // Only the characters are kept, so styled text (spans) comes back as a plain
                // String.
                out.value(value.toString());
            }

            @Override
            public CharSequence read(JsonReader in) throws IOException {
                return in.nextString();
            }
        }.nullSafe()).create();
    }

    /**
     * Leaves messageText as it was, so message text set earlier still wins over this resource id
     * in the fragment.
     */
    public void buildOneButtonDialog(int message, int button, boolean cancelable) {
        this.numButtons = 1;
        this.cancelable = cancelable;
        hasPositiveButton = true;
        this.messageResId = message;
        this.positiveButtonResId = button;
    }

    public void buildOneButtonDialog(CharSequence message, int button, boolean cancelable) {
        this.numButtons = 1;
        this.cancelable = cancelable;
        hasPositiveButton = true;
        this.messageText = message;
        this.positiveButtonResId = button;
    }

    /**
     * Despite their names, the two button arguments are string resource ids and go into the ResId
     * fields. The Text fields stay null, so the resource ids are shown.
     */
    public void buildTwoButtonDialog(CharSequence message, int positiveButtonText, int negativeButtonText, boolean cancelable) {
        this.numButtons = 2;
        this.cancelable = cancelable;
        hasPositiveButton = true;
        hasNegativeButton = true;
        this.messageText = message;
        this.positiveButtonResId = positiveButtonText;
        this.negativeButtonResId = negativeButtonText;
    }

    @Deprecated
    public CharSequence getTitleText() {
        return titleText;
    }

    @Deprecated
    public void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
    }

    @Deprecated
    public int getTitleResId() {
        return titleResId;
    }

    @Deprecated
    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public CharSequence getMessageText() {
        return messageText;
    }

    public void setMessageText(CharSequence messageText) {
        this.messageText = messageText;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public int getNegativeButtonResId() {
        return negativeButtonResId;
    }

    public void setNegativeButtonResId(int negativeButtonResId) {
        this.negativeButtonResId = negativeButtonResId;
    }

    public int getNegativeButtonTextStyleId() {
        return negativeButtonTextStyleId;
    }

    public void setNegativeButtonTextStyleId(int negativeButtonTextStyleId) {
        this.negativeButtonTextStyleId = negativeButtonTextStyleId;
    }

    public CharSequence getNegativeButtonText() {
        return negativeButtonText;
    }

    public void setNegativeButtonText(CharSequence negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public int getPositiveButtonResId() {
        return positiveButtonResId;
    }

    public void setPositiveButtonResId(int positiveButtonResId) {
        this.positiveButtonResId = positiveButtonResId;
    }

    public int getPositiveButtonTextStyleId() {
        return positiveButtonTextStyleId;
    }

    public void setPositiveButtonTextStyleId(int positiveButtonTextStyleId) {
        this.positiveButtonTextStyleId = positiveButtonTextStyleId;
    }

    public CharSequence getPositiveButtonText() {
        return positiveButtonText;
    }

    public void setPositiveButtonText(CharSequence positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public int getCustomDialogImage() {
        return customDialogImage;
    }

    public void setCustomDialogImage(int customDialogImage) {
        this.customDialogImage = customDialogImage;
    }

    public double getWidthScalingPhone() {
        return widthScalingPhone;
    }

    public void setWidthScalingPhone(double widthScalingPhone) {
        this.widthScalingPhone = widthScalingPhone;
    }

    public double getWidthScalingTablet() {
        return widthScalingTablet;
    }

    public void setWidthScalingTablet(double widthScalingTablet) {
        this.widthScalingTablet = widthScalingTablet;
    }

    public boolean isHasPositiveButton() {
        return hasPositiveButton;
    }

    public void setHasPositiveButton(boolean hasPositiveButton) {
        this.hasPositiveButton = hasPositiveButton;
    }

    public boolean isHasNegativeButton() {
        return hasNegativeButton;
    }

    public void setHasNegativeButton(boolean hasNegativeButton) {
        this.hasNegativeButton = hasNegativeButton;
    }

    public int getNumButtons() {
        return numButtons;
    }

    public void setNumButtons(int numButtons) {
        this.numButtons = numButtons;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are not used. Every field, including the deprecated title, goes into one
        // string, so the field types must stay ones Gson can handle.
        Gson gson = createGson();
        dest.writeString(gson.toJson(this));
    }

}
