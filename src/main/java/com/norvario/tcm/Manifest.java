/*
 * Holds the app's MiPush receive permission name as a constant.
 */
package com.norvario.tcm;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MIPUSH_RECEIVE = "com.norvario.tcm.permission.MIPUSH_RECEIVE";
    }
}
