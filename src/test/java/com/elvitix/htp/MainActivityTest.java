/*
 * Drives the launch of MainActivity under Robolectric and checks the state it leaves. The current
 * pools must be unpacked into per-version app directories, and each parsed pool must have one stat
 * row per question. The buttons must open the exam, study and settings screens. AppDriver starts
 * the app, taps buttons and follows the started activity, while ExamActivityTest.openExam opens an
 * exam screen.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import app.exam.PoolParser;
import app.exam.QuestionPool;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startUnpacksPoolsSeedsStatsAndOffersEachTypesScreens() throws Exception {
		MainActivity main = AppDriver.startMain();
		// startMain must return with the latest dialog already dismissed; getLatestDialog would be
		// null here if no dialog had been shown, and the call would fail.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		PoolDatabase db = new PoolDatabase(main);
		List<QuestionPool> pools = db.getCurrentPools();
		assertEquals(3, pools.size());
		// Indexed by pool type, which runs from 1 to 3, so slot 0 is unused; for example, a type 3
		// pool must parse to 60 questions.
		int[] expected = {0, 50, 50, 60};
		for (QuestionPool pool : pools) {
			assertEquals(true, new File(main.getDir(pool.getVersion(), 0), pool.getPoolFile() + ".json").exists());
			QuestionPool parsed = PoolParser.loadPoolFromFile(pool, main);
			assertEquals(expected[pool.getType()], parsed.getNumQuestions());
			// Stats are seeded one per question, so the stat count for a pool equals its parsed
			// question count.
			assertEquals(parsed.getNumQuestions(), db.getStats(pool.getType(), pool.getPoolId()).size());
		}

		assertEquals("Technician Practice Exam", ((Button) main.findViewById(R.id.techExamButton)).getText());
		ExamActivity exam = ExamActivityTest.openExam(main, R.id.genExamButton);
		assertEquals("genpool.txt", exam.getIntent().getStringExtra("Filename"));
		assertEquals(9, exam.getIntent().getIntExtra("PoolId", 0));
		AppDriver.tap(main, R.id.extraStudyButton);
		assertEquals("Extra Class Study", AppDriver.follow(main, StudyActivity.class).getTitle());
		AppDriver.tap(main, R.id.settingsButton);
		assertEquals("Settings", AppDriver.follow(main, MainMenuActivity.class).getTitle());
	}
}
