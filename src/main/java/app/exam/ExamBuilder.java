/*
 * Builds exams from a parsed question pool and the saved per-question stats. generate walks the
 * pool's sub-elements in list order and draws random questions from random subtopics until each
 * sub-element's quota is met, skipping ids already chosen. When the unmasteredOnly preference is
 * set, it can swap a mastered draw for an unmastered one. It then passes the picked list to
 * replaceFailingQuestions before copying it into the exam. generateForTopic instead takes the
 * questions of one named subtopic that have a saved stat. Both generators attach QuestionStat
 * objects to the pool's own Question objects through setStat, so those questions carry the stats
 * afterwards.
 */
package app.exam;

import android.content.SharedPreferences;
import android.util.Log;

import com.elvitix.htp.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ExamBuilder implements Serializable
	{
	/**
	 * Creation time in milliseconds from System.currentTimeMillis, set by both generators.
	 */
	private long timestamp;
	private int numQuestions;
	/**
	 * Pass mark passed into generate; generateForTopic sets it to the number of questions
	 * collected.
	 */
	private int numRequired;
	/**
	 * Neither generator sets this; callers fill it through setScore.
	 */
	private int score;
	private int examType;
	private int poolId;
	/**
	 * Neither generator sets this field; they record only poolId, and only setPool fills it.
	 */
	private QuestionPool pool;
	/**
	 * Created lazily by getQuestions, so go through that getter rather than the field.
	 */
	private List<Question> questions;

	/**
	 * Takes getNumExamQuestions distinct questions from each sub-element in list order, until at
	 * least numExamQuestions are chosen. The check runs only between sub-elements, so counts 5
	 * and 5 with numExamQuestions 7 give 10. If the sub-elements run out first, get throws
	 * IndexOutOfBoundsException.
	 */
	public static ExamBuilder generate(QuestionPool pool,List<QuestionStat> questionStats,int numExamQuestions,
										int numRequired,SharedPreferences prefs)
		{
		ExamBuilder exam = new ExamBuilder();
		exam.setTimestamp(System.currentTimeMillis());

		exam.setExamType(pool.getType());
		exam.setPoolId(pool.getPoolId());
		exam.setNumQuestions(numExamQuestions);
		exam.setNumRequired(numRequired);

		List<Question> examQuestions=new ArrayList<Question>();
		Map<Integer,SubElement> elements=new HashMap<Integer,SubElement>();
		Random rand=new Random();
		// The preference is read once per exam, and every draw below uses this local copy.
		boolean unmasteredOnly=prefs.getBoolean("unmasteredOnly",false);
		// Seeding with the current time gives a different selection on each run.
		rand.setSeed(System.currentTimeMillis());

		// Index into pool.getSubElements(); it only moves forward, so each sub-element is visited
		// at most once, in list order.
		int numSubElement=0;
		while (examQuestions.size()<numExamQuestions)
			{
			if (elements.containsKey(numSubElement)) continue;
			Log.d("Exam.class","numSubElement="+numSubElement+", qPool.getSubElementList()="+pool.getSubElements().size());
			SubElement element=pool.getSubElements().get(numSubElement);
			int maxExam=element.getNumExamQuestions();

			int groups=element.getNumGroups();
			elements.put(numSubElement,element);

			Log.d("Exam.class","Selecting "+maxExam+" questions from SubElement "+numSubElement+"("+element.numQuestions+")."+
								" "+examQuestions.size()+" total selected");
			numSubElement++;
			int numQuestions=0;
			// Draws that hit an id already chosen are thrown away and drawn again, so only new
			// questions count toward maxExam.
			while (numQuestions<maxExam)
				{
				int i=Math.abs(rand.nextInt());
				// The value groups + 1 is out of range whenever the subtopic list has no more than
				// groups + 1 entries, and that forces the loop below to run.
				int groupIndex=groups+1;
				// check to see if there is a group that has the randomly selected number
				int retries=10;  // retries before falling back to the last group
				// The value i % groups picks the subtopic; for example, i = 17 with 4 groups gives
				// index 1. i does not change inside the loop, so each pass computes the same
				// index. After ten passes that stay out of range, the index becomes groups - 1.
				while(groupIndex >= element.getSubTopics().size())
					{
					groupIndex=i % groups;
					if ( retries-- <= 0 ) groupIndex=groups - 1;
					}
				SubTopic group=element.getSubTopics().get(groupIndex);

				// Picks a position in the chosen subtopic; for example, a draw of 23 over 8
				// questions gives index 7.
				int randomQuestion=Math.abs(rand.nextInt()) % group.getQuestions().size();
				Question q=	group.getQuestions().get(randomQuestion);

				// Attaches the first saved stat with the same id. With no match, the question
				// keeps the stat it already had, and getStat supplies an empty one if it had none.
				for (QuestionStat stat : questionStats)
					{
					if (q.getId().equals(stat.getQuestionId()))
						{
						double percent=ExamUtils.percentOf(stat.getTimesCorrect(),stat.getTimesAsked());
						Log.v(ExamBuilder.class.getName(),"Updating stats for question "+q.getId()+"(%"+percent+")");
						q.setStat(stat);
						break;
						}
					}
				double percent=ExamUtils.percentOf(q.getStat().getTimesCorrect(),q.getStat().getTimesAsked());

				// With unmasteredOnly set, a draw at or above the mastery threshold is swapped for
				// the first question in the same subtopic whose attached stat is below the
				// threshold. If none is below, the mastered draw stands.
				if (unmasteredOnly && percent>=MainActivity.masteryThreshold)
					{
					int index=0;
					for (Question qs : group.getQuestions())
						{
						if (qs.getStat()==null)
							{
							unmasteredOnly=false;
							break;
							}
						double candidatePercent=ExamUtils.percentOf(qs.getStat().getTimesCorrect(),qs.getStat().getTimesAsked());
						if (candidatePercent<MainActivity.masteryThreshold)
							{
							Log.v(ExamBuilder.class.getName(),"Selected unmastered question "+qs.getId()+
									"(%"+candidatePercent+") to replace "+q.getId()+"(%"+percent+")");
							randomQuestion=index;
							break;
							}
						index++;
						}
					}
				// Check to see if there ARE any questions in the group.
				// If not then Scream!!!! The data should be fixed.
				if (group.getQuestions().isEmpty()) Log.e(ExamBuilder.class.getName(),"ERROR: No questions in SubTopic: "+group.getName());

				// Read again by index because the swap above may have changed randomQuestion.
				q=group.getQuestions().get(randomQuestion);
				// Ids already chosen, in this local list or in the exam's own list, are rejected,
				// so each id is added at most once.
				boolean inList=false;
				for (Question chosen : examQuestions)
					{
					if (chosen.getId().equals(q.getId()))
						{
						inList=true;
						}
					}
				if (!inList)
					{
					for (Question chosen : exam.getQuestions())
						{
						if (chosen.getId().equals(q.getId()))
							{
							inList=true;
							}
						}
					}
				if (!inList)
					{
					numQuestions++;
					percent=ExamUtils.percentOf(q.getStat().getTimesCorrect(),q.getStat().getTimesAsked());
					Log.v(ExamBuilder.class.getName(),"Adding question "+q.getId()+"(%"+percent+") to exam");
					examQuestions.add(q);
					}
				}
			}
		// The helper adds to and removes from examQuestions in place, so its return value is not
		// needed here.
		replaceFailingQuestions(pool,examQuestions,questionStats);

		for (Question q : examQuestions)
			{
			double percent=ExamUtils.percentOf(q.getStat().getTimesCorrect(),q.getStat().getTimesAsked());
			Log.i(ExamBuilder.class.getName(),"Using Question: "+q.getId()+"(%"+percent+")");
			}
		// The exam receives its questions only here, after any replacement.
		exam.getQuestions().addAll(examQuestions);
		return exam;
		}
	/**
	 * Collects the questions of the subtopic named exactly topicId, looking only in sub-elements
	 * whose name is a prefix of topicId, and keeps only ids that also start with topicId. A
	 * question is added once for each matching entry in questionStats, so a question with no saved
	 * stat is left out. With unmasteredOnly set, only stats below the mastery threshold qualify.
	 * Both the question count and the pass mark are set to the number collected.
	 */
	public static ExamBuilder generateForTopic(QuestionPool pool,List<QuestionStat> questionStats,String topicId,SharedPreferences prefs)
		{
		ExamBuilder exam = new ExamBuilder();
		exam.setTimestamp(System.currentTimeMillis());

		exam.setExamType(pool.getType());
		exam.setPoolId(pool.getPoolId());

		List<Question> examQuestions=new ArrayList<Question>();
		boolean unmasteredOnly=prefs.getBoolean("unmasteredOnly",false);

		for (SubElement element : pool.getSubElements())
			{
			if (topicId.startsWith(element.getName()))
				{
				for (SubTopic group : element.getSubTopics())
					{
					if (group.getName().equals(topicId))
						{
						for (Question q : group.getQuestions())
							{
							if (q.getId().startsWith(topicId))
								{
								for (QuestionStat stat : questionStats)
									{
									if (stat.getQuestionId().equals(q.getId()))
										{
										q.setStat(stat);
										if (unmasteredOnly)
											{
											double percent=ExamUtils.percentOf(stat.getTimesCorrect(),stat.getTimesAsked());
											if (percent<MainActivity.masteryThreshold)
												{
												examQuestions.add(q);
												}
											}
										else
											{
											examQuestions.add(q);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		exam.setNumQuestions(examQuestions.size());
		exam.setNumRequired(examQuestions.size());
		exam.getQuestions().addAll(examQuestions);

		return exam;
		}
	/**
	 * Swaps passing questions for failing ones only when the exam is made up entirely of passing
	 * questions. It returns the list unchanged when every saved stat in the pool passes. It also
	 * returns unchanged when any exam question fails or has no saved stat, because either case
	 * keeps successCount below the list size.
	 */
	private static List<Question> replaceFailingQuestions(QuestionPool pool,List<Question> examQuestions,List<QuestionStat> questionStats)
		{
		Map<String,QuestionStat> statsMap = new HashMap<String,QuestionStat>();
		Map<String,Question> failing = new HashMap<String,Question>();
		Map<String,Question> passing = new HashMap<String,Question>();
		int successCount=0;

		double minimumPercentage=MainActivity.masteryThreshold;

		for (QuestionStat stat : questionStats)
			{
			double percent=ExamUtils.percentOf(stat.getTimesCorrect(),stat.getTimesAsked());
			if (percent>=minimumPercentage)
				{
				successCount++;
				}
			statsMap.put(stat.getQuestionId(),stat);
			}
		if (successCount==questionStats.size())
			{
			Log.v(ExamBuilder.class.getName(),"All Questions in pool are passing");
			return examQuestions;
			}
		// count passing questions in the exam only
		successCount=0;
		for (Question question : examQuestions)
			{
			// Attaching the stored stat here means later reads in this method see the saved
			// counts.
			QuestionStat stat=statsMap.get(question.getId());
			if (stat!=null)
				{
				question.setStat(stat);
				double percent=ExamUtils.percentOf(stat.getTimesCorrect(),stat.getTimesAsked());
				if (percent>=minimumPercentage)
					{
					successCount++;
					passing.put(question.getId(),question);
					}
				else
					{
					failing.put(question.getId(),question);
					}
				}
			else
				{
				Log.v(ExamBuilder.class.getName()," Stats = null");
				}
			}
		if (successCount<examQuestions.size())
			{
			Log.v(ExamBuilder.class.getName(),(examQuestions.size() - successCount)+" questions in exam are not passing");
			return examQuestions;
			}
		SubTopic subTopic=null;
       // passing is a HashMap, so replacements happen in hash order, not exam order.
       for (Question passingQuestion : passing.values())
			{
			String id=passingQuestion.getId();

			double percent=ExamUtils.percentOf(passingQuestion.getStat().getTimesCorrect(),passingQuestion.getStat().getTimesAsked());
			if (percent<minimumPercentage) continue;

			// The sub-element number comes from the id's second character, with 0 meaning 10. An
			// id beginning "T5A" gives 5, which is list index 4, and the subtopic chosen is the
			// first whose name starts with "T5A".
			int subElementNumber=Integer.parseInt(id.substring(1,2));
				if (subElementNumber==0) subElementNumber=10;
				SubElement subElement=pool.getSubElements().get( subElementNumber-1);
				for (SubTopic t : subElement.getSubTopics())
					{
					if (t.getName().startsWith(passingQuestion.getId().substring(0,3)))
						{
						subTopic=t;
						break;
						}
					}
				// Takes the first question in that subtopic that is not already in the exam and is
				// below the threshold; the break limits this to one swap per passing question.
				for (Question q : subTopic.getQuestions())
					{
					if ((q.getId().equals(passingQuestion.getId())))
						{
						continue;
						}
					boolean inList=false;
					for (Question chosen : examQuestions)
						{
						if (q.getId().equals(chosen.getId()))
							{
							inList=true;
							break;
							}
						}
					if (!inList)
						{
						// A question with no saved stat was never asked: its empty stat counts as failing.
						QuestionStat stat=statsMap.containsKey(q.getId())?statsMap.get(q.getId()):q.getStat();
						double replacementPercent=ExamUtils.percentOf(stat.getTimesCorrect(),stat.getTimesAsked());
						if (replacementPercent<minimumPercentage)
							{
							Log.i(ExamBuilder.class.getName(),"Replacing Question: "+passingQuestion.getId()+"(%"+percent+") with "+q.getId()+"(%"+replacementPercent+")");
							examQuestions.add(q);
							// Question does not override equals, so this removes the exact
							// passingQuestion object.
							examQuestions.remove(passingQuestion);
							break;
							}
						}
					}
			}
		return examQuestions;
		}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp()
		{
		return timestamp;
		}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp)
		{
		this.timestamp = timestamp;
		}

	/**
	 * @param pool the pool to set
	 */
	public void setPool(QuestionPool pool)
		{
		this.pool = pool;
		}

	/**
	 * @param numQuestions the numQuestions to set
	 */
	public void setNumQuestions(int numQuestions)
		{
		this.numQuestions = numQuestions;
		}

	/**
	 * @return the numQuestions
	 */
	public int getNumQuestions()
		{
		return numQuestions;
		}

	/**
	 * @param numRequired the numRequired to set
	 */
	public void setNumRequired(int numRequired)
		{
		this.numRequired = numRequired;
		}

	/**
	 * @return the numRequired
	 */
	public int getNumRequired()
		{
		return numRequired;
		}

	/**
	 * @param score the score to set
	 */
	public void setScore(int score)
		{
		this.score = score;
		}

	/**
	 * @return the score
	 */
	public int getScore()
		{
		return score;
		}

	/**
	 * @param poolId the poolId to set
	 */
	public void setPoolId(int poolId)
		{
		this.poolId = poolId;
		}

	/**
	 * @return the pool
	 */
	public QuestionPool getPool()
		{
		return pool;
		}

	/**
	 * @param examType the examType to set
	 */
	public void setExamType(int examType)
		{
		this.examType = examType;
		}

	/**
	 * @return the poolId
	 */
	public int getPoolId()
		{
		return poolId;
		}

	/**
	 * @return the questions
	 */
	public List<Question> getQuestions()
		{
		// Created on first use, so this getter does not return null.
		if (questions == null)
			{
			questions = new ArrayList<Question>();
			}

		return questions;
		}

	/**
	 * @return the examType
	 */
	public int getExamType()
		{
		return examType;
		}

	@Override
	public String toString()
		{
		// With score 18 and numQuestions 20 this gives the timestamp followed by "18 of 20".
		return timestamp+" "+score+" of "+numQuestions;
		}
	}
