package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: starts it, taps, and follows the screens it opens. */
class AppDriver {

	/** Starts MainActivity and lets its pool init finish. */
	static MainActivity startMain() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.initTask.join();
		ShadowLooper.idleMainLooper();
		return main;
	}

	static void tap(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		assertTrue("tapped a view a user can't tap", view.isShown() && view.isEnabled());
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the screen that the last tap on from started. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, next).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}
}
