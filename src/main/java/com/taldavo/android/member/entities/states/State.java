package com.taldavo.android.member.entities.states;

/**
 * A state or other sub-region of a country, with what the installation allows there.
 */
public class State {

    private String code;
    private String name;
    /**
     * True when members may have their legal residence here.
     */
    private boolean legalResidence;
    /**
     * True when addresses here are accepted.
     */
    private boolean legalAddress;
    /**
     * True when providers may not prescribe to members residing here.
     */
    private boolean rxDisabled;
    /**
     * Shown before the pharmacy choice when a state formulary applies here; null when none
     * does.
     */
    private String formularyActiveMessage;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isLegalResidence() {
        return legalResidence;
    }

    public boolean isLegalAddress() {
        return legalAddress;
    }

    public boolean isRxDisabled() {
        return rxDisabled;
    }

    public String getFormularyActiveMessage() {
        return formularyActiveMessage;
    }
}
