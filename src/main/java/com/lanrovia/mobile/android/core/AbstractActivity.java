/*
 * Base activity whose subclass supplies a layout id through the constructor; onCreate inflates
 * that layout, sets it as the content view, and then passes the root view to onCreateImpl, logging
 * before and after.
 */
package com.lanrovia.mobile.android.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanrovia.mobile.android.log.Log;
import com.lanrovia.mobile.android.log.LogFactory;

public abstract class AbstractActivity extends Activity {
	protected final Log log = LogFactory.getLog(getClass());
	private final int layoutId;

	public AbstractActivity(int layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String name = this.getClass().getSimpleName();
		log.info("Creating activity %s...", name);
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		final View root = inflater.inflate(layoutId, null);
		this.setContentView(root);

		// Runs after setContentView, so the subclass can already find views through the activity
		// or through root.
		onCreateImpl(root);
		log.info("Activity %s created", name);
	}

	protected abstract void onCreateImpl(View root);
}
