/*
 * Fixed set of four source labels, with NONE as the no-source value.
 */
package com.library.zxing.android;

/**
 * <p>来源</p>
 */
public enum IntentSource {
	
	NATIVE_APP_INTENT,
	PRODUCT_SEARCH_LINK,
	ZXING_LINK,
	NONE
}
