/*
 * One subtopic inside a sub-element, holding a name, description, mastered count and its
 * questions. PoolParser fills the question list in file order, and ExamBuilder finds subtopics by
 * name and draws from the list by index.
 */
package app.exam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubTopic implements Serializable
	{
	String name;
	String description;
	int masteredCount;

	List<Question> questions;

	public int getMasteredCount()
		{
		return masteredCount;
		}

	public void setDescription(String desc)
		{
		this.description=desc;
		}

	public String getDescription()
		{
		return description;
		}

	public void setName(String name)
		{
		this.name=name;
		}

	public void setMasteredCount(int masteredCount)
		{
		this.masteredCount=masteredCount;
		}

	public String getName()
		{
		return name;
		}

	/**
	 * gets the Questions.
	 *
	 * @return the questions
	 */
	public List<Question> getQuestions()
		{
		// Created on first use so the parser can add questions directly.
		if (questions == null)
			{
			questions = new ArrayList<Question>();
			}

		return questions;
		}
	}
