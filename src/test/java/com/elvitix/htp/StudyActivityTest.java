/*
 * Opens type 1 study from MainActivity and checks its expandable topic list. The test studies
 * topic T1A through ExamActivity, then hands the exam's result back to StudyActivity. Headers and
 * rows are read by asking the adapter for fresh views, so the counts read after the result include
 * the question just mastered.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyActivityTest {

	@Test
	public void topicStudyFromTheListUpdatesItsMasteryCounts() throws Exception {
		MainActivity main = AppDriver.startMain();
		AppDriver.tap(main, R.id.techStudyButton);
		StudyActivity study = AppDriver.follow(main, StudyActivity.class);
		assertEquals("Technician Class Study", study.getTitle());
		ExpandableListView list = (ExpandableListView) study.findViewById(R.id.studyListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(5, adapter.getGroupCount());
		assertTrue(header(adapter, list).startsWith("T1: 0 of 10 mastered"));
		// A row built with no view to reuse gives the adapter's current text rather than a cached
		// one.
		View row = adapter.getChildView(0, 0, false, null, list);
		assertEquals("T1A: 0 of 2, 0.0% mastered", ((TextView) row.findViewById(R.id.listItem)).getText());

		// Clicking a row's second line starts a study exam limited to that topic.
		row.findViewById(R.id.listItemLine2).performClick();
		ExamActivity exam = AppDriver.follow(study, ExamActivity.class);
		assertEquals("T1A Study", exam.getTitle());
		assertEquals("Question 1 of 2 from T1A", ExamActivityTest.text(exam, R.id.examResultView));
		assertEquals(View.VISIBLE, exam.findViewById(R.id.finishButton).getVisibility());
		AppDriver.tap(exam, R.id.helpButton);
		assertTrue(ExamActivityTest.text(exam, R.id.examHelpView).endsWith(": Current is voltage divided by resistance: I = E / R."));
		AppDriver.tap(exam, R.id.examNextButton);
		// One right answer masters one of the two T1A questions, so the topic shows 1 of 2, which
		// is 50.0%.
		AppDriver.tap(exam, ExamActivityTest.ANSWER_VIEWS[ExamActivityTest.rightIndex(exam)]);
		AppDriver.tap(exam, R.id.finishButton);
		assertTrue(exam.isFinishing());

		// The exam's own intent matches the request StudyActivity made, so the result reaches its
		// handler; the counts refresh even with RESULT_CANCELED.
		shadowOf(study).receiveResult(exam.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(header(adapter, list).startsWith("T1: 1 of 10 mastered"));
		row = adapter.getChildView(0, 0, false, null, list);
		assertEquals("T1A: 1 of 2, 50.0% mastered", ((TextView) row.findViewById(R.id.listItem)).getText());
	}

	/**
	 * Returns the text of the first group header, built fresh from the adapter.
	 */
	private static String header(ExpandableListAdapter adapter, ExpandableListView list) {
		View group = adapter.getGroupView(0, false, null, list);
		return ((TextView) group.findViewById(R.id.grpListHeader)).getText().toString();
	}
}
