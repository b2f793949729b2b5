/*
 * Holds one pool question: its id, correct answer, text, optional image and part id, answer
 * choices, help entry, attached statistics and an answer state. PoolParser fills it from JSON.
 * ExamBuilder attaches QuestionStat objects through setStat and reads them back through getStat.
 */
package app.exam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Question implements Serializable
	{
	String id;
	String correctAnswer;
	String fccPartId;
	/**
	 * Starts as an empty string rather than null.
	 */
	String imageUrl="";
	String questionText;
	List<SessionInfo> answers;
	HelpEntry help;
	/**
	 * Stays null until attached; getStat then replaces null with an empty QuestionStat and keeps
	 * it, so the getter does not return null.
	 */
	QuestionStat stat=null;
	public static String keyData="LICENSE_KEY_PART_PLACEHOLDER_3";
	int answerState=0;

	public List<SessionInfo> getAnswers()
		{
		if (answers == null)
			{
			answers = new ArrayList<SessionInfo>();
			}

		return answers;
		}

	public void setAnswerState(int answerState)
	{
	this.answerState=answerState;
	}
	public void setHelp(HelpEntry help)
		{
		this.help=help;
		}

	public void setStat(QuestionStat stat)
		{
		this.stat=stat;
		}

	public void setCorrectAnswer(String s)
		{
		this.correctAnswer=s;
		}
	public int getAnswerState()
	{
	return answerState;
	}
	public void setFccPartId(String s)
		{
		this.fccPartId=s;
		}

	public String getCorrectAnswer()
		{
		return correctAnswer;
		}

	public void setId(String s)
		{
		this.id=s;
		}

	public String getFccPartId()
		{
		return fccPartId;
		}

	public void setImageUrl(String s)
		{
		this.imageUrl=s;
		}

	public String getId()
		{
		return id;
		}

	public void setQuestionText(String s)
		{
		this.questionText=s;
		}

	public String getImageUrl()
		{
		return imageUrl;
		}

	public String getQuestionText()
		{
		return questionText;
		}

	public QuestionStat getStat()
		{
		// The new stat has zero asks and zero correct answers and is stored, so later calls return
		// the same object.
		if (stat==null) stat=new QuestionStat();
		return stat;
		}

	public HelpEntry getHelp()
		{
		return help;
		}
	}
