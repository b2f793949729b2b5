package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.exam.QuestionStat;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

	static final int[] ANSWER_VIEWS = {R.id.examAnswerAView, R.id.examAnswerBView, R.id.examAnswerCView, R.id.examAnswerDView};

	static ExamActivity openExam(int examButtonId) throws InterruptedException {
		return openExam(AppDriver.startMain(), examButtonId);
	}

	/** Taps a practice-exam button of the start screen and opens the exam it starts. */
	static ExamActivity openExam(MainActivity main, int examButtonId) {
		AppDriver.tap(main, examButtonId);
		return AppDriver.follow(main, ExamActivity.class);
	}

	static String text(ExamActivity exam, int viewId) {
		return ((TextView) exam.findViewById(viewId)).getText().toString();
	}

	/** The right answer's index, read off the (hidden) help line "Answer: X...". */
	static int rightIndex(ExamActivity exam) {
		return text(exam, R.id.examHelpView).charAt(8) - 'A';
	}

	static String questionId(ExamActivity exam) {
		return text(exam, R.id.examStatusView).split(" ")[0];
	}

	@Test
	public void practiceExamColoursAnswersScoresAndSavesStats() throws Exception {
		ExamActivity exam = openExam(R.id.techExamButton);
		assertEquals("Technician Class Practice Exam", exam.getTitle());
		assertEquals("Question 1 of 35.", text(exam, R.id.examResultView));
		assertEquals(View.GONE, exam.findViewById(R.id.finishButton).getVisibility());
		assertTrue(text(exam, R.id.examAnswerDView).startsWith("D. "));

		String firstId = questionId(exam);
		int right = rightIndex(exam);
		AppDriver.tap(exam, ANSWER_VIEWS[right]);
		assertSame(exam.greenBackground, exam.findViewById(ANSWER_VIEWS[right]).getBackground());
		assertEquals("100.0% PASSING", text(exam, R.id.examPassingTextView));

		AppDriver.tap(exam, R.id.examNextButton);
		assertEquals("Question 2 of 35.", text(exam, R.id.examResultView));
		String secondId = questionId(exam);
		right = rightIndex(exam);
		int wrong = (right + 1) % 4;
		String wrongText = text(exam, ANSWER_VIEWS[wrong]).substring(3);
		AppDriver.tap(exam, ANSWER_VIEWS[wrong]);
		assertSame(exam.redBackground, exam.findViewById(ANSWER_VIEWS[wrong]).getBackground());
		assertEquals("50.0% NOT PASSING", text(exam, R.id.examPassingTextView));

		// Back on the answered question, the wrong pick stays red and the right one shows yellow.
		AppDriver.tap(exam, R.id.examBackButton);
		assertEquals(firstId, questionId(exam));
		AppDriver.tap(exam, R.id.examNextButton);
		assertEquals(secondId, questionId(exam));
		for (int i = 0; i < 4; i++) {
			boolean picked = text(exam, ANSWER_VIEWS[i]).substring(3).equals(wrongText);
			assertSame(i == rightIndex(exam) ? exam.yellowBackground : picked ? exam.redBackground : exam.grayBackground,
					exam.findViewById(ANSWER_VIEWS[i]).getBackground());
		}
		for (int i = 2; i < 35; i++) {
			AppDriver.tap(exam, R.id.examNextButton);
			AppDriver.tap(exam, ANSWER_VIEWS[rightIndex(exam)]);
		}
		assertEquals(View.VISIBLE, exam.findViewById(R.id.finishButton).getVisibility());
		AppDriver.tap(exam, R.id.finishButton);

		PoolDatabase db = new PoolDatabase(exam);
		for (QuestionStat stat : db.getStats(1, 8)) {
			if (stat.getQuestionId().equals(firstId)) {
				assertEquals(1, stat.getTimesAsked());
				assertEquals(1, stat.getTimesCorrect());
			} else if (stat.getQuestionId().equals(secondId)) {
				assertEquals(1, stat.getTimesAsked());
				assertEquals(0, stat.getTimesCorrect());
			}
		}
	}

	@Test
	public void helpShowsTheRightAnswerWithThePoolsHelpText() throws Exception {
		ExamActivity exam = openExam(R.id.techExamButton);
		assertEquals(View.GONE, exam.findViewById(R.id.examHelpView).getVisibility());
		// The first question comes from T1, whose questions all have help entries: T1A to T1D on
		// current, T1E to T1G on voltage.
		String help = questionId(exam).charAt(2) < 'E' ? "Current is voltage divided by resistance: I = E / R."
				: "Voltage is current times resistance: E = I x R.";
		AppDriver.tap(exam, R.id.helpButton);
		assertEquals(View.VISIBLE, exam.findViewById(R.id.examHelpView).getVisibility());
		assertEquals("Answer: " + (char) ('A' + rightIndex(exam)) + ": " + help, text(exam, R.id.examHelpView));

		// A right pick after help is answered once, however often it is tapped, and not counted right.
		AppDriver.tap(exam, ANSWER_VIEWS[rightIndex(exam)]);
		AppDriver.tap(exam, ANSWER_VIEWS[rightIndex(exam)]);
		AppDriver.tap(exam, R.id.helpButton);
		AppDriver.tap(exam, ANSWER_VIEWS[rightIndex(exam)]);
		AppDriver.tap(exam, R.id.examNextButton);
		AppDriver.tap(exam, ANSWER_VIEWS[rightIndex(exam)]);
		assertEquals("50.0% NOT PASSING", text(exam, R.id.examPassingTextView));
	}

	@Test(timeout = 60000)
	public void unmasteredOnlyExamOpensAfterAnExamAnsweredAllRight() throws Exception {
		MainActivity main = AppDriver.startMain();
		ExamActivity exam = openExam(main, R.id.techExamButton);
		for (int i = 0; i < 35; i++) {
			if (i > 0) {
				AppDriver.tap(exam, R.id.examNextButton);
			}
			AppDriver.tap(exam, ANSWER_VIEWS[rightIndex(exam)]);
		}
		AppDriver.tap(exam, R.id.finishButton);
		AppDriver.follow(exam, ExamCompleteActivity.class);
		AppDriver.tap(main, R.id.settingsButton);
		AppDriver.tap(AppDriver.follow(main, MainMenuActivity.class), R.id.unmasteredCheckBox);

		// 35 of the 50 questions are mastered now; the exam still draws 35 distinct ones. Robolectric's
		// timeout only interrupts this thread, and generate logs each draw: these logs go, not kept
		// in memory, to a stream that ends a draw that never finishes.
		ShadowLog.setCaptureLogsEnabled(false);
		ShadowLog.stream = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				if (Thread.interrupted()) {
					throw new IllegalStateException("the exam was not built in time");
				}
			}
		});
		try {
			exam = openExam(main, R.id.techExamButton);
		} finally {
			ShadowLog.stream = null;
			ShadowLog.setCaptureLogsEnabled(true);
		}
		assertEquals("Question 1 of 35.", text(exam, R.id.examResultView));
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < 35; i++) {
			if (i > 0) {
				AppDriver.tap(exam, R.id.examNextButton);
			}
			ids.add(questionId(exam));
		}
		assertEquals(35, ids.size());
	}
}
