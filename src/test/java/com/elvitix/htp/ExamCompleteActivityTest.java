/*
 * Plays the extra-class exam with one wrong answer, one right one and 48 skipped. It then checks
 * the saved result and the review screen: the score line, the group count and the children of the
 * first group.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.exam.ExamBuilder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExamCompleteActivityTest {

	@Test
	public void finishSavesTheScoreAndListsWrongAndSkippedQuestions() throws Exception {
		// With skipping allowed, Finish shows from the first question, so the exam can end with
		// most questions unanswered.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("skipAnswersOption", true).commit();
		ExamActivity exam = ExamActivityTest.openExam(R.id.extraExamButton);
		assertEquals("Question 1 of 50.", ExamActivityTest.text(exam, R.id.examResultView));
		assertEquals(View.VISIBLE, exam.findViewById(R.id.finishButton).getVisibility());

		String wrongId = ExamActivityTest.questionId(exam);
		String rightText = ExamActivityTest.text(exam, ExamActivityTest.ANSWER_VIEWS[ExamActivityTest.rightIndex(exam)]).substring(3);
		// (right + 1) % 4 is always a different option, so this pick is wrong.
		AppDriver.tap(exam, ExamActivityTest.ANSWER_VIEWS[(ExamActivityTest.rightIndex(exam) + 1) % 4]);
		AppDriver.tap(exam, R.id.examNextButton);
		AppDriver.tap(exam, ExamActivityTest.ANSWER_VIEWS[ExamActivityTest.rightIndex(exam)]);
		AppDriver.tap(exam, R.id.finishButton);

		// Type 3, pool 7 holds one result with a score of 1 of 50.
		List<ExamBuilder> results = new PoolDatabase(exam).getExamResults(3, 7);
		assertEquals(1, results.size());
		assertEquals(1, results.get(0).getScore());
		assertEquals(50, results.get(0).getNumQuestions());

		ExamCompleteActivity complete = AppDriver.follow(exam, ExamCompleteActivity.class);
		// 1 of 50 gives 1*100.0/50 = 2.0%, and 1 is below the pass mark.
		assertTrue(((TextView) complete.findViewById(R.id.examCompleteScoreView)).getText().toString()
				.startsWith("Score: 1 of 50, 2.0%\nFAILED"));
		ExpandableListView list = (ExpandableListView) complete.findViewById(R.id.examReviewListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// 49 groups: the wrong question comes first, among 48 skipped ones.
		assertEquals(49, adapter.getGroupCount());
		assertEquals(wrongId, adapter.getGroup(0));
		// A group's children are its stat line, its question text and its right answer.
		assertEquals("Asked: 1, Correct: 0, Accuracy: 0.0%", childText(adapter, list, 0));
		assertTrue(childText(adapter, list, 1).startsWith("Question: "));
		assertEquals("Answer: " + rightText, childText(adapter, list, 2));
	}

	private static String childText(ExpandableListAdapter adapter, ExpandableListView list, int child) {
		// Builds the child row of the first group with no view to reuse.
		View row = adapter.getChildView(0, child, false, null, list);
		return ((TextView) row.findViewById(R.id.listItem)).getText().toString();
	}
}
