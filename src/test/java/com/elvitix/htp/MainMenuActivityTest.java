/*
 * Exercises the settings screen reached from MainActivity. Each control is restored from the
 * default SharedPreferences and written back on a tap. The chosen pool becomes the current pool
 * for new exams, and the reset buttons clear stats through a task that ends on the main looper.
 * After each tap the test reads prefs() or PoolDatabase directly, then opens an exam to see the
 * settings take effect.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.exam.QuestionPool;
import app.exam.QuestionStat;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	/**
	 * These are the default preferences the app reads, so values written here before startMain are
	 * the ones the screens restore.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static MainMenuActivity openSettings(MainActivity main) {
		AppDriver.tap(main, R.id.settingsButton);
		return AppDriver.follow(main, MainMenuActivity.class);
	}

	@Test
	public void optionsAreRestoredSavedAndActedOn() throws Exception {
		// Stored before the app starts, so the checked box must come from the saved preference
		// rather than from the layout.
		prefs().edit().putBoolean("unmasteredOnly", true).commit();
		MainActivity main = AppDriver.startMain();
		MainMenuActivity settings = openSettings(main);
		assertTrue(((CheckBox) settings.findViewById(R.id.unmasteredCheckBox)).isChecked());
		// No value is stored for this key, so a checked box here shows that the option defaults to
		// on.
		assertTrue(((CheckBox) settings.findViewById(R.id.wifiOnlyforUpdatesCheckBox)).isChecked());

		AppDriver.tap(settings, R.id.skipAnswerCheckBox);
		assertTrue(prefs().getBoolean("skipAnswersOption", false));
		AppDriver.tap(settings, R.id.unmasteredCheckBox);
		assertFalse(prefs().getBoolean("unmasteredOnly", true));
		AppDriver.tap(settings, R.id.updateOnStartupCheckBox);
		assertTrue(prefs().getBoolean("checkForUpdatesOnStartup", false));
		// The test's network is not Wi-Fi: Wi-Fi only disables Check for updates.
		assertFalse(settings.findViewById(R.id.checkUpdatesButton).isEnabled());
		AppDriver.tap(settings, R.id.wifiOnlyforUpdatesCheckBox);
		assertFalse(prefs().getBoolean("wifiOnlyForUpdates", true));
		assertTrue(settings.findViewById(R.id.checkUpdatesButton).isEnabled());
		((Spinner) settings.findViewById(R.id.textSizeSpinner)).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, prefs().getInt("textSize", 0));

		// Opened after the settings changes so the exam reflects them: skipping answers makes the
		// finish button visible, and text size index 2 maps to textSizeL.
		ExamActivity exam = ExamActivityTest.openExam(main, R.id.techExamButton);
		assertEquals(View.VISIBLE, exam.findViewById(R.id.finishButton).getVisibility());
		assertEquals(exam.getResources().getDimension(R.dimen.textSizeL),
				((TextView) exam.findViewById(R.id.examAnswerAView)).getTextSize(), 0.01);
	}

	@Test
	public void checkingAnotherPoolMakesItCurrentForExams() throws Exception {
		MainActivity main = AppDriver.startMain();
		PoolDatabase db = new PoolDatabase(main);
		QuestionPool second = db.getPool(8);
		// A copy of pool 8 under a fresh id gives type 1 a second pool, which the settings screen
		// must list as a second radio button.
		second.setPoolId(db.getNextPoolId());
		second.setLabel("Second Technician pool");
		db.addPool(second);

		MainMenuActivity settings = openSettings(main);
		RadioButton first = (RadioButton) settings.findViewById(R.id.techPoolRadioButton1);
		RadioButton other = (RadioButton) settings.findViewById(R.id.techPoolRadioButton2);
		assertTrue(first.isChecked());
		assertEquals("Second Technician pool", other.getText());
		AppDriver.tap(settings, R.id.techPoolRadioButton2);
		assertTrue(other.isChecked());
		assertFalse(first.isChecked());
		// The tap writes the new current pool for type 1 to the database at once, with no save
		// step.
		assertEquals(second.getPoolId(), db.getCurrentPoolId(1));

		ExamActivity exam = ExamActivityTest.openExam(main, R.id.techExamButton);
		assertEquals(second.getPoolId(), exam.getIntent().getIntExtra("PoolId", 0));
		// The exam intent carries the newly current pool id, so the exam is built from the second
		// pool.
		assertEquals("Question 1 of 35.", ExamActivityTest.text(exam, R.id.examResultView));
	}

	@Test
	public void resetDeletesAndReseedsStatsOfOneTypeOrAll() throws Exception {
		MainActivity main = AppDriver.startMain();
		PoolDatabase db = new PoolDatabase(main);
		// Gives one type 1 question and one type 2 question a nonzero asked count, so each reset
		// shows which types it cleared.
		db.saveStats(Arrays.asList(new QuestionStat(1, 8, "T1A01", 3, 2), new QuestionStat(2, 9, "G1A01", 3, 2)), false, null);
		MainMenuActivity settings = openSettings(main);

		// Clicked without idling the looper: the task's message 6 may already be waiting there.
		settings.findViewById(R.id.resetTechStatsButton).performClick();
		// Both reset buttons are disabled while a reset runs and enabled again when it ends;
		// waitForReset depends on that.
		assertFalse(settings.findViewById(R.id.resetButton).isEnabled());
		waitForReset(settings);
		assertEquals(0, asked(db, 1, 8, "T1A01"));
		// After deleting, the type 1 stats are reseeded with one row per question of pool 8, so
		// all 50 rows start at 0 asked.
		assertEquals(50, db.getStats(1, 8).size());
		// A type 1 reset leaves the type 2 stat untouched.
		assertEquals(3, asked(db, 2, 9, "G1A01"));

		AppDriver.tap(settings, R.id.resetButton);
		waitForReset(settings);
		assertEquals(0, asked(db, 2, 9, "G1A01"));
		// Reset all reseeds every type, including the 60 question rows of pool 7.
		assertEquals(60, db.getStats(3, 7).size());

		// A type without a current pool has nothing to reset.
		db.setCurrentPool(1, 99);
		settings = openSettings(main);
		AppDriver.tap(settings, R.id.resetTechStatsButton);
		// With pool 99 current for type 1 there is nothing to reset, so the buttons never become
		// disabled and the stats of pool 8 stay as they were.
		assertTrue(settings.findViewById(R.id.resetButton).isEnabled());
		assertEquals(50, db.getStats(1, 8).size());
	}

	/**
	 * Polls up to 500 times at 20 ms each, about 10 seconds, idling the main looper so the
	 * finished reset can re-enable the buttons; the test fails if they are still disabled.
	 */
	private static void waitForReset(MainMenuActivity settings) throws InterruptedException {
		View resetAll = settings.findViewById(R.id.resetButton);
		for (int i = 0; i < 500 && !resetAll.isEnabled(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(resetAll.isEnabled());
		assertTrue(settings.findViewById(R.id.resetTechStatsButton).isEnabled());
	}

	/**
	 * Returns the times-asked count of one question in a pool's stats, or -1 when that question
	 * has no stat row.
	 */
	private static int asked(PoolDatabase db, int type, int poolId, String questionId) {
		for (QuestionStat stat : db.getStats(type, poolId)) {
			if (stat.getQuestionId().equals(questionId)) {
				return stat.getTimesAsked();
			}
		}
		return -1;
	}
}
