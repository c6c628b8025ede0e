/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.fenmetro.huepower;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenmetro.huepower.release.permission.C2D_MESSAGE";
    }
}
