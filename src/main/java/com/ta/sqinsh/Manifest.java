/*
 * Constant names of the app's custom permissions for GCM messaging and maps.
 */
package com.ta.sqinsh;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ta.sqinsh.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.ta.sqinsh.permission.MAPS_RECEIVE";
    }
}
