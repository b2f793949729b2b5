/*
 * Finishes a one-answer exam of type 1 and then opens StatBackupActivity, which writes
 * HTP_Backup.json to the app files directory. The test reads that JSON back and finds the answered
 * question's stat and the exam result under the pool key 8.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatBackupActivityTest {

	@Test
	public void openingTheScreenBacksUpStatsAndExamResults() throws Exception {
		// Skipping answers makes the finish button visible, so the exam can end after a single
		// answer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("skipAnswersOption", true).commit();
		ExamActivity exam = ExamActivityTest.openExam(R.id.techExamButton);
		String answered = ExamActivityTest.questionId(exam);
		AppDriver.tap(exam, ExamActivityTest.ANSWER_VIEWS[ExamActivityTest.rightIndex(exam)]);
		AppDriver.tap(exam, R.id.finishButton);
		long timestamp = new PoolDatabase(exam).getExamResults(1, 8).get(0).getTimestamp();

		StatBackupActivity backup = Robolectric.buildActivity(StatBackupActivity.class).setup().get();
		File file = new File(backup.getFilesDir(), "HTP_Backup.json");
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		JSONArray stats = saved.getJSONObject("statsMap").getJSONArray("8");
		boolean found = false;
		for (int i = 0; i < stats.length(); i++) {
			JSONObject stat = stats.getJSONObject(i);
			if (stat.getString("questionId").equals(answered)) {
				// Only the answered question's row sets found, and only if the row records one
				// correct answer out of one asked, for type 1.
				found = stat.getInt("correctCount") == 1 && stat.getInt("totalCount") == 1 && stat.getInt("type") == 1;
			}
		}
		assertTrue(found);
		JSONObject result = saved.getJSONObject("examMap").getJSONArray("8").getJSONObject(0);
		assertEquals(timestamp, result.getLong("timestamp"));
		// One right answer out of the 35 questions the exam held.
		assertEquals(1, result.getInt("score"));
		assertEquals(35, result.getInt("numQuestions"));
	}
}
