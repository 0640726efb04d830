/*
 * Holds one custom permission name as a compile-time string constant, grouped under a nested
 * class.
 */
package com.taldavo.android.member.amwell;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.taldavo.android.member.amwell.permission.C2D_MESSAGE";
    }
}
