package com.norvario.tcm;

import android.app.Activity;

public class BaseActivity extends Activity{
}
