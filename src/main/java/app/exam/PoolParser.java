/*
 * Reads a question pool from JSON into the QuestionPool, SubElement, SubTopic, Question and
 * SessionInfo tree. loadPoolFromFile opens the pool's file in the app's private storage and passes
 * the stream to loadPoolInto. loadPoolInto calls parsePool and copies the parsed name, question
 * count and sub-elements onto the pool it was given. parsePool builds the tree depth first and
 * counts questions as it goes, while readJsonString supplies the optional question strings.
 */
package app.exam;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PoolParser
	{
	/**
	 * The file is named by the pool file plus .json, inside the private directory named by
	 * the version. On IOException the error is logged and the pool comes back unchanged.
	 */
	public static QuestionPool loadPoolFromFile(QuestionPool pool,Context context)
		{
		File dir;
		try
			{
			// getDir creates the directory if it is missing; Android prefixes the given name with
			// app_, so version 3 and poolFile tech give app_3/tech.json.
			dir=context.getDir(pool.getVersion(),Context.MODE_PRIVATE);
			String filePath=dir.getAbsolutePath()+File.separator+pool.poolFile+".json";
			BufferedInputStream bis=new BufferedInputStream(new FileInputStream(filePath));
			if (filePath.endsWith("json")) pool=loadPoolInto(pool,bis);
			else if (filePath.endsWith("zip"))
				{
				// zip files are not handled
       	}
			// parsePool closes the stream only when it succeeds.
			bis.close();
   	}
		catch (IOException e)
			{
			Log.e(PoolParser.class.getName(),e.getMessage(),e);
   		}
		return pool;
   	}

	public static QuestionPool loadPoolInto(
			QuestionPool qpool,
			InputStream stream
	                                       )
	                                          {
		QuestionPool p=parsePool(stream);
		// Only name, numQuestions and subElements are copied, so the target keeps its own id,
		// type, label, source and version. With a null target, the newly parsed pool is returned.
		if (qpool!=null)
			{
			qpool.setName(p.getName());
			qpool.setNumQuestions(p.getNumQuestions());
			qpool.setSubElements(p.getSubElements());
			}
		else qpool=p;
		return qpool;
		}
	public static QuestionPool parsePool(InputStream stream)
		{
		QuestionPool pool=new QuestionPool();
		try
			{
			StringBuilder sb=new StringBuilder();
			// Line breaks are dropped as the lines are joined into one string.
			BufferedReader reader=new BufferedReader(new InputStreamReader(stream));
			String line=null;
			while ((line=reader.readLine())!=null)
				{
				sb.append(line);
				}
			String json=sb.toString();
			JSONTokener tokener=new JSONTokener(json);
			JSONObject poolObj=(JSONObject)tokener.nextValue();

			// The top level must be an object holding "pool", which in turn holds name, version
			// and subElementList; any missing required key throws JSONException.
			JSONObject jPool=poolObj.getJSONObject("pool");
			pool.setName(jPool.getString("name"));
			pool.setVersion(jPool.getString("version"));
			JSONArray subelements=jPool.getJSONArray("subElementList");
			int numQuestions=0;
			for (int i=0;i<subelements.length();i++)
				{
				JSONObject ee=subelements.getJSONObject(i);
				SubElement element=new SubElement();
				element.setName(ee.getString("name"));
				element.setNumQuestions(ee.getInt("numQuestions"));
				element.setNumGroups(ee.getInt("numGroups"));
				element.setNumExamQuestions(ee.getInt("numExamQuestions"));
				element.setDescription(ee.getString("description"));
				JSONArray groups=ee.getJSONArray("SubTopicList");
				// Each sub-element, subtopic and question is attached before its children are
				// read. After a JSONException, the returned pool therefore holds everything parsed
				// up to the failure.
				pool.getSubElements().add(element);
				for (int j=0;j<groups.length();j++)
					{
					SubTopic group=new SubTopic();
					JSONObject gg=groups.getJSONObject(j);
					group.setDescription(gg.getString("description"));
					group.setName(gg.getString("name"));
					element.getSubTopics().add(group);
					JSONArray questions=gg.getJSONArray("questionList");
					for (int k=0;k<questions.length();k++)
						{
						JSONObject qq=questions.getJSONObject(k);
						Question question=new Question();
						// id and correctAnswer are required; fccPartId, imageURL and questionText
						// go through readJsonString and become empty strings when absent.
						question.setId(qq.getString("id"));
						question.setCorrectAnswer(qq.getString("correctAnswer"));
						question.setFccPartId(readJsonString(qq,"fccPartId"));
						question.setImageUrl(readJsonString(qq,"imageURL"));
						question.setQuestionText(readJsonString(qq,"questionText"));
						group.getQuestions().add(question);
						// Counted per parsed question rather than taken from the file's
						// numQuestions fields.
						numQuestions++;
						//process the answers
						JSONArray answers=qq.getJSONArray("answerList");

						for (int l=0;l<answers.length();l++)
							{
							JSONObject aa=answers.getJSONObject(l);
							SessionInfo answer=new SessionInfo();
							answer.setId(aa.getString("id"));
							answer.setText(aa.getString("text"));

							question.getAnswers().add(answer);
							}
						}
					}
				}
			// Set only when parsing finishes; after a failure the count stays 0.
			pool.setNumQuestions(numQuestions);
			reader.close();
			}
		catch (IOException e)
			{
			// Errors are printed rather than thrown, and the caller receives the partly filled
			// pool.
			e.printStackTrace();
			}
		catch (JSONException e)
			{
			e.printStackTrace();
			}

		return pool;
		}
	/**
	 * Returns the value with every backslash removed, so a\b becomes ab; a missing key gives an
	 * empty string.
	 */
	private static String readJsonString(JSONObject qq,String key)
	{
	String rtn="";
	try
		{
		rtn=qq.getString(key);
		rtn=rtn.replace("\\","");
		}
	catch (JSONException e)
		{
		}
	return rtn;
	}
}
