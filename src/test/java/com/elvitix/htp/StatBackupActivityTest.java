package com.elvitix.htp;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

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
		assertTrue(saved.getString("statsMap").contains(answered + " 100.0%"));
		assertTrue(saved.getString("examMap").contains("8=[" + timestamp + " 1 of 35]"));
	}
}
