/*
 * Records answer counts per question and moves them between the pool and the database.
 * createInitialStats makes zero-count stats for a freshly loaded pool, while loadStats and
 * saveStats pass the work to PoolDatabase. ExamBuilder matches stats to questions by questionId
 * and compares their correct ratio with the mastery threshold.
 */
package app.exam;

import android.util.Log;

import com.elvitix.htp.PoolDatabase;
import com.elvitix.htp.PoolInitTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How often one question id was asked and answered right, within one pool and type.
 */
public class QuestionStat implements Serializable
	{
	private String questionId;
	private int poolId;
	private int type;
	private int timesAsked,timesCorrect;
	/**
	 * Neither constructor sets this; only setQuestion fills it.
	 */
	private Question question;
	public static String keyData="LICENSE_KEY_PART_PLACEHOLDER_1";

	public QuestionStat()
		{

		}

	public QuestionStat(int type,int poolId,String qid,int timesAsked,int timesCorrect)
		{
		this.type=type;
		this.poolId=poolId;
		this.questionId=qid;
		this.timesAsked=timesAsked;
		this.timesCorrect=timesCorrect;
		}

	/**
	 * Walks sub-elements, subtopics and questions in list order and makes one stat per question
	 * with zero asks and zero correct, tagged with the pool's type and id. When a task is given,
	 * progress is reported once per question, so a 400-question pool reports 400 times.
	 */
	public static List<QuestionStat> createInitialStats(QuestionPool pool,PoolInitTask task)
		{
		List<QuestionStat> list=new ArrayList<QuestionStat>();
		Log.d("initStats","Type="+pool.getType()+", PoolId="+pool.getPoolId());

		for (SubElement e : pool.getSubElements())
			{
			for (SubTopic g : e.getSubTopics())
				{
				for (Question q : g.getQuestions())
					{
					QuestionStat s=new QuestionStat(pool.getType(),pool.getPoolId(),q.getId(),0,0);
					list.add(s);
					if (task!=null)
						{
						task.reportProgress();
						}
					}
				}
			}
		return list;
		}

	public static List<QuestionStat> loadStats(
			PoolDatabase dbHelper,
			int type,
			Integer poolId
	                                          )
	                                             {
		return dbHelper.getStats(type,poolId);
		}

	public static void saveStats(
			PoolDatabase store,
			List<QuestionStat> stats,
			boolean isNew,
			PoolInitTask task
	                            )
		{
		// isNew and task are passed unchanged to PoolDatabase.saveStats.
		store.saveStats(stats,isNew,task);
		}

	public int getTimesAsked()
		{
		return timesAsked;
		}

	public void setQuestionId(String qid)
		{
		this.questionId=qid;
		}

	public void setTimesAsked(int timesAsked)
		{
		this.timesAsked=timesAsked;
		}

	public void setTimesCorrect(int timesCorrect)
		{
		this.timesCorrect=timesCorrect;
		}

	public void setQuestion(Question q)
		{
		this.question=q;
		}

	public int getTimesCorrect()
		{
		return timesCorrect;
		}

	public void setPoolId(int poolId)
		{
		this.poolId=poolId;
		}

	public void setType(int type)
		{
		this.type=type;
		}

	public Question getQuestion()
		{
		return question;
		}

	public int getType()
		{
		return type;
		}

	public int getPoolId()
		{
		return poolId;
		}

	public String getQuestionId()
		{
		return questionId;
		}

	@Override
	public String toString()
		{
		// The id followed by the correct percentage as formatted by ExamUtils.
		return questionId+" "+ExamUtils.formatPercent(timesCorrect,timesAsked);
		}
	}
