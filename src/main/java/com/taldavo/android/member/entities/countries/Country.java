package com.taldavo.android.member.entities.countries;

import com.taldavo.android.member.entities.states.State;

import java.util.List;

/**
 * A country of the installation, with its states or other sub-regions.
 */
public class Country {

    /**
     * Two-letter ISO code.
     */
    private String code;
    private String name;
    private List<State> states;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<State> getStates() {
        return states;
    }
}
