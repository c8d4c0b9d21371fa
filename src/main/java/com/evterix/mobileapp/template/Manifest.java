/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.evterix.mobileapp.template;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE="com.evterix.mobileapp.evterix_ab.permission.C2D_MESSAGE";
    }
}
