/*
 * Touch listener that consumes every event, so the view's own touch handling never runs.
 */
package com.elvitix.htp;

import android.view.MotionEvent;
import android.view.View;

public class EmptyTouchListener implements View.OnTouchListener {

	public EmptyTouchListener() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}
