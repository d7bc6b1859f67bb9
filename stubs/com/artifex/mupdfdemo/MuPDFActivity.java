/* Stand-in for MuPDF's viewer (a renderer, not served): shows the name of the document it was handed. */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(getIntent().getData().getLastPathSegment());
        setContentView(name);
    }
}
