package com.taldavo.android.member.entities.engagement;

/**
 * One condition or allergy of the member's medical history. The member's choice is kept on the
 * item itself: selected says whether it applies, modified whether the member changed it on this
 * visit.
 */
public class MedicalHistoryItem {

    private String termId;
    private String name;
    private boolean selected;
    private boolean modified;

    public String getTermId() {
        return termId;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
