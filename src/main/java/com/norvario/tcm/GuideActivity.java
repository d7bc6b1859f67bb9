/*
 * Shows the first-launch guide. Its start button writes false for the first-launch flag into the
 * rcp_data preferences, opens the login screen and finishes, so back does not return here.
 */
package com.norvario.tcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 首次启动的引导页
 */
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("rcp_data", Context.MODE_PRIVATE).edit().putBoolean(SplashScreen.IS_FIRST_LAUNCH, false).apply();
                startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
