/*
 * Abstract Activity that makes every subclass implement showing and dismissing loading.
 */
package com.norvario.tcm;

import android.app.Activity;

public abstract class BaseActivity extends Activity{
    public abstract void showLoading();

    public abstract void dismissLoading();
}
