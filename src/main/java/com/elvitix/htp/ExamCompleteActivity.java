/*
 * Reads the exam's outcome from the intent extras and prints the score and verdict. It then loads
 * the pool and its saved stats, joining them by question id so each reviewed question shows its
 * text and its counts.
 */
package com.elvitix.htp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.exam.ExamUtils;
import app.exam.PoolParser;
import app.exam.Question;
import app.exam.QuestionPool;
import app.exam.QuestionStat;
import app.exam.SubElement;
import app.exam.SubTopic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the score sent by ExamActivity.finishExam, passed or failed, and the wrong or skipped
 * questions q0, q1, ... with their stored stats for review.
 */
public class ExamCompleteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_complete);
		setTitle("Exam Complete");

		Bundle extras = getIntent().getExtras();
		int correctCount = extras.getInt("correctCount");
		int maxQuestions = extras.getInt("maxQuestions");
		int minPassing = extras.getInt("minPassing");
		int poolId = extras.getInt("PoolId");
		int typeId = extras.getInt("TypeId");

		TextView scoreView = (TextView) findViewById(R.id.examCompleteScoreView);
		// For example, 26 correct of 35 with minPassing 26 prints "Score: 26 of 35, 74.3%" and
		// PASSED, since equal to the mark passes.
		scoreView.setText("Score: " + correctCount + " of " + maxQuestions + ", "
				+ ExamUtils.formatPercent(correctCount, maxQuestions) + "\n"
				+ (correctCount >= minPassing ? "PASSED" : "FAILED") + ", " + minPassing + " needed to pass");

		PoolDatabase database = new PoolDatabase(this);
		QuestionPool pool = PoolParser.loadPoolFromFile(database.getPool(poolId), this);
		// Keying by id lets each pool question find its stat in one lookup; a later stat with the
		// same id replaces an earlier one.
		Map<String, QuestionStat> stats = new HashMap<String, QuestionStat>();
		for (QuestionStat stat : QuestionStat.loadStats(database, typeId, poolId)) {
			stats.put(stat.getQuestionId(), stat);
		}
		// Gives each stat its question; questions without a stat are passed over.
		for (SubElement element : pool.getSubElements()) {
			for (SubTopic topic : element.getSubTopics()) {
				for (Question q : topic.getQuestions()) {
					if (stats.containsKey(q.getId())) {
						stats.get(q.getId()).setQuestion(q);
					}
				}
			}
		}

		List<QuestionStat> review = new ArrayList<QuestionStat>();
		// The review keeps the order of the extras q0 up to q(wrongCount-1).
		for (int i = 0; i < extras.getInt("wrongCount"); i++) {
			review.add(stats.get(extras.getString("q" + i)));
		}
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.examReviewListView);
		listView.setAdapter(new PoolAdapter<QuestionStat>(this, R.layout.list_group, review));
	}
}
