/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code references.
 */
package com.lanrovia.mobile.android.app.radioid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanrovia.mobile.android.app.radioid.permission.C2D_MESSAGE";
    }
}
