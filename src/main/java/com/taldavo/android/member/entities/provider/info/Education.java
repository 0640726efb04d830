package com.taldavo.android.member.entities.provider.info;

/**
 * Where a provider studied.
 */
public class Education {

    private String schoolName;
    /**
     * Graduation date in milliseconds since the epoch; null when not known.
     */
    private Long gradYear;

    public String getSchoolName() {
        return schoolName;
    }

    public Long getGradYear() {
        return gradYear;
    }
}
