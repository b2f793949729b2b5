package app.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExamBuilderTest {

	private final List<QuestionStat> stats = new ArrayList<QuestionStat>();

	private static SharedPreferences prefs(boolean unmasteredOnly) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("unmasteredOnly", unmasteredOnly).commit();
		return prefs;
	}

	/** Adds a sub-element with one sub-topic per entry of topics, each holding that many questions. */
	private static SubElement element(QuestionPool pool, String name, int numExamQuestions, int... topics) {
		SubElement element = new SubElement();
		element.setName(name);
		element.setNumExamQuestions(numExamQuestions);
		element.setNumGroups(topics.length);
		for (int t = 0; t < topics.length; t++) {
			SubTopic topic = new SubTopic();
			topic.setName(name + (char) ('A' + t));
			for (int q = 1; q <= topics[t]; q++) {
				Question question = new Question();
				question.setId(topic.getName() + "0" + q);
				topic.getQuestions().add(question);
			}
			element.getSubTopics().add(topic);
		}
		pool.getSubElements().add(element);
		return element;
	}

	/** A stat of asked times asked and right times answered right. */
	private void stat(String id, int asked, int right) {
		stats.add(new QuestionStat(1, 8, id, asked, right));
	}

	private static Set<String> ids(ExamBuilder exam) {
		Set<String> ids = new HashSet<String>();
		for (Question q : exam.getQuestions()) {
			ids.add(q.getId());
		}
		return ids;
	}

	@Test
	public void generateTakesEachSubElementsCountInOrderOfDistinctQuestions() {
		QuestionPool pool = new QuestionPool();
		element(pool, "T1", 2, 2, 2);
		element(pool, "T2", 3, 3);
		element(pool, "T3", 4, 4);
		// The size is checked only between sub-elements: 2 + 3 questions for an exam of 3.
		ExamBuilder exam = ExamBuilder.generate(pool, stats, 3, 2, prefs(false));
		assertEquals(5, exam.getQuestions().size());
		assertEquals(5, ids(exam).size());
		for (int i = 0; i < 5; i++) {
			assertTrue(exam.getQuestions().get(i).getId().startsWith(i < 2 ? "T1" : "T2"));
		}
		assertEquals(3, exam.getNumQuestions());
	}

	@Test
	public void failingQuestionReplacesAPassingOneOnlyWhenAllExamQuestionsPass() {
		QuestionPool pool = new QuestionPool();
		element(pool, "T1", 2, 3);
		stat("T1A01", 4, 4);
		stat("T1A02", 4, 4);
		stat("T1A03", 4, 0);
		boolean twoPassingSeen = false;
		for (int run = 0; run < 30; run++) {
			// Two passing picks are swapped for the unused failing one, so T1A03 is always asked.
			assertTrue(ids(ExamBuilder.generate(pool, stats, 2, 2, prefs(false))).contains("T1A03"));
		}
		stats.set(1, new QuestionStat(1, 8, "T1A02", 4, 0));
		for (int run = 0; run < 30 && !twoPassingSeen; run++) {
			// With a failing question in the exam nothing is swapped: T1A01 and T1A02 stay together.
			twoPassingSeen = ids(ExamBuilder.generate(pool, stats, 2, 2, prefs(false))).contains("T1A01");
		}
		assertTrue(twoPassingSeen);

		// A question without a saved stat was never asked: it replaces a passing one too, while a
		// failing stat outside the exam lets the replacement run.
		stats.set(1, new QuestionStat(1, 8, "T1A02", 4, 4));
		stats.set(2, new QuestionStat(1, 8, "T2A01", 4, 0));
		for (int run = 0; run < 30; run++) {
			assertTrue(ids(ExamBuilder.generate(pool, stats, 2, 2, prefs(false))).contains("T1A03"));
		}
	}

	@Test
	public void generateForTopicTakesTheTopicsStoredQuestionsAndWithUnmasteredOnlyTheFailingOnes() {
		QuestionPool pool = new QuestionPool();
		element(pool, "T1", 1, 3, 1);
		stat("T1A01", 4, 4);
		stat("T1A02", 4, 1);
		stat("T1B01", 4, 1);
		ExamBuilder exam = ExamBuilder.generateForTopic(pool, stats, "T1A", prefs(false));
		assertEquals(2, exam.getNumQuestions());
		assertEquals(Set.of("T1A01", "T1A02"), ids(exam));
		exam = ExamBuilder.generateForTopic(pool, stats, "T1A", prefs(true));
		assertEquals(Set.of("T1A02"), ids(exam));
	}
}
