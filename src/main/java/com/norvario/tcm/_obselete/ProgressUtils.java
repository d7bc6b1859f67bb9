/*
 * Shows a dialog whose only content is an indeterminate progress spinner drawn with an app
 * drawable. The constructor flag decides whether the user can dismiss it.
 */
package com.norvario.tcm._obselete;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norvario.tcm.R;

public class ProgressUtils extends AlertDialog {
	private Context context;
	private boolean isCancelable;

	public ProgressUtils(Context context,boolean isCancelable) {
		super(context);
		this.context = context;
		this.isCancelable = isCancelable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout view = new LinearLayout(context);
		ProgressBar pb = new ProgressBar(context);
		// Replaces the default spinner graphic with the app's layered progress drawable.
		pb.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.layer_progressstyle));
		view.addView(pb);
		setContentView(view);
		setCancelable(isCancelable);
	}
}
