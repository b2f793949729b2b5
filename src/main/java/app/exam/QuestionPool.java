/*
 * Describes one question pool: its identity and file details, plus the SubElement tree that
 * PoolParser fills. PoolParser.loadPoolFromFile builds the file path from version and poolFile.
 * loadPoolInto overwrites name, numQuestions and subElements. ExamBuilder reads type, poolId and
 * the sub-elements.
 */
package app.exam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionPool implements Serializable
	{
	int type;
	int poolId;
	String name;
	String label;
	String version;
	List<SubElement> subElements;
	String poolFile;
	String source;
	/**
	 * Count of parsed questions, set by PoolParser rather than summed here.
	 */
	int numQuestions;
	String oldVersion;
	public String getLabel()
		{
		return label;
		}

	public void setPoolId(int id)
		{
		this.poolId=id;
		}

	public void setLabel(String label)
		{
		this.label=label;
		}
	/**
	 * @param subElements the subElements to set
	 */
	public void setSubElements(List<SubElement> subElements)
  	{
	  // Accepts null; getSubElements then starts a fresh empty list.
	  this.subElements=subElements;
  	}
	public String getPoolFile()
		{
		return poolFile;
		}

	public void setNumQuestions(int num)
		{
		this.numQuestions=num;
		}

	public void setPoolFile(String poolFile)
		{
		this.poolFile=poolFile;
		}

	public int getPoolId()
		{
		return poolId;
		}

	public void setType(int type)
		{
		this.type=type;
		}
	public void setName(String name)
		{
		this.name=name;
		}

	public String getName()
		{
		return name;
		}
	public void setOldVersion(String oldVersion)
	{
	this.oldVersion=oldVersion;
	}
	public String getOldVersion()
	{
	return oldVersion;
	}
	public void setSource(String source)
	{
	this.source=source;
	}
	public String getSource()
	{
	return source;
	}
	public void setVersion(String version)
		{
		this.version=version;
		}

	/**
	 * @return the subElements
	 */
	public List<SubElement> getSubElements()
		{
		// Created on first use so the parser can add sub-elements directly.
		if (subElements == null)
			{
			subElements = new ArrayList<SubElement>();
			}

		return subElements;
		}

	public int getNumQuestions()
		{
		return numQuestions;
		}

	public int getType()
		{
		return type;
		}

	public String getVersion()
		{
		return version;
		}
	}
