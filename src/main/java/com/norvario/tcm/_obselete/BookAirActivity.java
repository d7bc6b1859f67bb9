/*
 * An Activity subclass with no members of its own, so it behaves exactly like a plain Activity.
 */
package com.norvario.tcm._obselete;

import android.app.Activity;

public class BookAirActivity extends Activity {
}
