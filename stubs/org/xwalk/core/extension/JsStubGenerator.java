/* Stand-in for Crosswalk's JsStubGenerator: only its log tag. */
package org.xwalk.core.extension;

public class JsStubGenerator {
    public static final String TAG = "JsStubGenerator";
}
