package com.elvitix.htp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.exam.QuestionPool;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app: runs MainActivity under Robolectric, lets the pool init finish, prints the
 * title and the texts of the visible views, and saves the screen as target/main-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 * With -DupdateServer=URL the setting updateServer points at URL and the update check runs at the
 * start; the current pools are printed after it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		String server = System.getProperty("updateServer");
		if (server != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("updateServer", server).putBoolean("checkForUpdatesOnStartup", true)
					.putBoolean("wifiOnlyForUpdates", false).commit();
		}
		MainActivity main = AppDriver.startMain();
		if (main.updateTask != null) {
			main.updateTask.join();
			ShadowLooper.idleMainLooper();
			for (QuestionPool pool : new PoolDatabase(main).getCurrentPools()) {
				System.out.println("Current pool: type " + pool.getType() + ", " + pool.getPoolFile() + " "
						+ pool.getVersion() + " (source " + pool.getSource() + ")");
			}
		}
		System.out.println("Title: " + main.getTitle());
		View decor = main.getWindow().getDecorView();
		print(decor);
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
