/*
 * Groups the subtopics of one pool section, with the name, description and counts read from the
 * pool file. ExamBuilder uses numExamQuestions as the number of questions to draw from this
 * section. It uses numGroups as the modulus for picking a subtopic index.
 */
package app.exam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubElement implements Serializable
	{
	String name;
	String description;
	List<SubTopic> subTopics;
	/**
	 * Read from the file. It is separate from masteredCount and countQuestions.
	 */
	int numQuestions;
	int numGroups;
	int numExamQuestions;
	/**
	 * Not read from the file; it is set through setMasteredCount.
	 */
	int masteredCount;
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

	public void setMasteredCount(int masteredCount)
		{
		this.masteredCount=masteredCount;
		}

	public void setName(String name)
		{
		this.name=name;
		}

	public String getName()
		{
		return name;
		}

	public void setNumExamQuestions(int numExamQuestions)
		{
		this.numExamQuestions=numExamQuestions;
		}

	public int getNumExamQuestions()
		{
		return numExamQuestions;
		}

	public void setNumGroups(int numGroups)
		{
		this.numGroups=numGroups;
		}

	public int getNumGroups()
		{
		return numGroups;
		}

	public void setNumQuestions(int numQuestions)
		{
		this.numQuestions=numQuestions;
		}

	/**
	 * @return the groups
	 */
	public List<SubTopic> getSubTopics()
		{
		if (subTopics == null)
			{
			subTopics = new ArrayList<SubTopic>();
			}

		return subTopics;
		}

	public int countQuestions()
		{
		int n=0;
		// Counts from the lists themselves; subtopics of 12, 11 and 13 questions give 36.
		for(SubTopic g:subTopics)
			{
			n+=g.getQuestions().size();
			}
		return n;
		}
	}
