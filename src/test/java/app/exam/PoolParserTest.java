/*
 * Feeds PoolParser a small pool in JSON and checks the fields the app reads at each level: pool,
 * sub-element, sub-topic, question and answer.
 */
package app.exam;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolParserTest {

	@Test
	public void readsTheFieldsAsTheAppUsesThem() {
		// The JSON uses single quotes, so this test relies on the parser accepting them.
		String json = "{'pool':{'name':'Tech','version':'2022','subElementList':[{'name':'T1','numQuestions':9,"
				+ "'numGroups':1,'numExamQuestions':6,'description':'Rules','SubTopicList':[{'name':'T1A',"
				+ "'description':'Basics','questionList':["
				+ "{'id':'T1A01','correctAnswer':'C','fccPartId':'[97.1]','questionText':'Why\\\\\\\\?','imageURL':'T-1',"
				+ "'answerList':[{'id':'A','text':'one'},{'id':'B','text':'two'}]},"
				+ "{'id':'T1A02','correctAnswer':'A','answerList':[]}]}]}]}}";
		QuestionPool pool = PoolParser.parsePool(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		assertEquals("Tech", pool.getName());
		assertEquals("2022", pool.getVersion());
		// Counts the two listed questions, not the sub-element's numQuestions of 9.
		assertEquals(2, pool.getNumQuestions());
		SubElement element = pool.getSubElements().get(0);
		assertEquals(1, element.getNumGroups());
		assertEquals(6, element.getNumExamQuestions());
		assertEquals("Rules", element.getDescription());
		SubTopic topic = element.getSubTopics().get(0);
		assertEquals("Basics", topic.getDescription());
		Question q = topic.getQuestions().get(0);
		assertEquals("C", q.getCorrectAnswer());
		assertEquals("[97.1]", q.getFccPartId());
		// The figure's name is kept as imageUrl, the question's text (backslashes removed) as questionText.
		assertEquals("T-1", q.getImageUrl());
		// The Java literal holds four backslashes; JSON unescaping leaves two, and the parser
		// drops those to give Why?.
		assertEquals("Why?", q.getQuestionText());
		assertEquals("B", q.getAnswers().get(1).getId());
		assertEquals("two", q.getAnswers().get(1).getText());
		// T1A02 has no fccPartId, imageURL or questionText keys, and each comes back as an empty
		// string rather than null.
		Question bare = topic.getQuestions().get(1);
		assertEquals("", bare.getFccPartId());
		assertEquals("", bare.getImageUrl());
		assertEquals("", bare.getQuestionText());
	}
}
