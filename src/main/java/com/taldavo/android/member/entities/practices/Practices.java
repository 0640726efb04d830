/*
 * Plain holder for an array of Practice objects; the setter keeps the caller's array reference as
 * is.
 */
package com.taldavo.android.member.entities.practices;

/**
 * Wrapper object for Practice.
 */
public class Practices {

    Practice[] practices;

    public Practice[] getPractices() {
        return practices;
    }

    public void setPractices(Practice[] practices) {
        this.practices = practices;
    }
}
