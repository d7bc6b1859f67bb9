/*
 * String codes for the "Type" key set by BundleBuilder.
 */
package com.norvario.tcm.utils;

public class BundleType {
    public static final String NORMAL = "0";
    public static final String PUSH = "1";
}
