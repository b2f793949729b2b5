/*
 * Loads help texts from a CSV asset into a map keyed by each row's first field. loadHelp derives
 * the help file name from a pool file name and hands it to readHelp, which reads the rows with
 * CsvReader.
 */
package app.exam;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import app.csv.CsvReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class HelpReader
	{
	public static Map<String,HelpEntry> loadHelp(String fileName,Context context)
		{
		// Every ".txt" in the name is replaced; for example, pool.txt becomes poolhelp.txt.
		String help=fileName.replace(".txt","help.txt");
		return readHelp(help,context);
   	}

	public static Map<String,HelpEntry> readHelp(String fileName,Context context)
		{
		Map<String,HelpEntry> map=new HashMap<String,HelpEntry>();
		AssetManager amgr=context.getAssets();
		Log.d("QuestionHelpReader","Reading "+fileName);
		try (BufferedReader reader=new BufferedReader(new InputStreamReader(amgr.open(fileName))))
			{
			CsvReader csvReader=new CsvReader(reader);
			String[] fields;
			// Each row needs at least two fields; when a key repeats, the later row's text
			// replaces the earlier one.
			while ((fields=csvReader.readNext())!=null)
				{
				Log.d("QuestionHelpReader",fields[0]+", "+fields[1]);
				map.put(fields[0],new HelpEntry(fields[0],fields[1]));
				}
			}
		catch (IOException e)
			{
			// After logging, the entries read so far are still returned.
			Log.e("QuestionHelpReader",e.getMessage()+" not found");
      }
		return map;
		}
	}
