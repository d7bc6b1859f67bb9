/*
 * Shows one page in an XWalkView with a close button. The address comes from the launching
 * intent's "PageUrl" extra. The view is looked up and loaded in onPostCreate, after onCreate has
 * set the layout, and is torn down in onDestroy.
 */
package com.norvario.tcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import org.xwalk.core.XWalkView;

public class OuterWebActivity extends Activity {

	public XWalkView mXWalkView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outer_web);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mXWalkView = (XWalkView) findViewById(R.id.baseWebView);
		mXWalkView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		// 加载给定的URL页面
		Bundle bundle = this.getIntent().getExtras();
		String url = bundle.getString("PageUrl");
		// A null second argument makes the view load the URL itself rather than supplied content.
		mXWalkView.load(url, null);
		final ImageButton button = (ImageButton) findViewById(R.id.button_close);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OuterWebActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards against destruction before onPostCreate assigned the view.
		if (mXWalkView != null) {
			mXWalkView.onDestroy();
		}
	}
}
