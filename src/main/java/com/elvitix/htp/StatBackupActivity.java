/*
 * Builds the backup as soon as the screen is created: it reads every pool, then each pool's
 * question stats and exam results, from PoolDatabase. These are gathered into two maps keyed by
 * pool id and serialized with org.json. All the work runs on the UI thread inside onCreate.
 */
package com.elvitix.htp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import app.exam.ExamBuilder;
import app.exam.QuestionPool;
import app.exam.QuestionStat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the stats and exam results of every pool when created and writes them as one JSON
 * object to HTP_Backup.json in the app's files folder.
 */
public class StatBackupActivity extends Activity {

	/**
	 * Opened in onCreate and used only there.
	 */
	PoolDatabase database;

	Button backupButton;
	Button restoreButton;
	List<QuestionPool> pools;
	/**
	 * Keyed by pool id; each stat entry written below keeps its own type.
	 */
	Map<Integer, List<QuestionStat>> statsMap;
	Map<Integer, List<ExamBuilder>> examMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stat_backup);
		database = new PoolDatabase(this);

		CheckBox techToBackupCheckBox = (CheckBox) findViewById(R.id.techToBackupCheckBox);
		CheckBox genToBackupCheckBox = (CheckBox) findViewById(R.id.genToBackupCheckBox);
		CheckBox extraToBackupCheckBox = (CheckBox) findViewById(R.id.extraToBackupCheckBox);

		CheckBox techToRestoreCheckBox = (CheckBox) findViewById(R.id.techToRestoreCheckBox);
		CheckBox genToRestoreCheckBox = (CheckBox) findViewById(R.id.genToRestoreCheckBox);
		CheckBox extraToRestoreCheckBox = (CheckBox) findViewById(R.id.extraToRestoreCheckBox);

		backupButton = (Button) findViewById(R.id.backupStatsButton);
		restoreButton = (Button) findViewById(R.id.restoreStatsButton);

		backupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		restoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		statsMap = new HashMap<Integer, List<QuestionStat>>();
		examMap = new HashMap<Integer, List<ExamBuilder>>();
		
		// For each pool, stats and exam results are fetched with the same type and id pair.
		pools = database.getAllPools();
		for (QuestionPool pool : pools) {
			List<ExamBuilder> examResultList;
			List<QuestionStat> statList;
			statList = database.getStats(pool.getType(),
					pool.getPoolId());
			statsMap.put(pool.getPoolId(), statList);
			examResultList=database.getExamResults(pool.getType(),pool.getPoolId());
			examMap.put(pool.getPoolId(), examResultList);
		}

		try {
			// Each list is written as JSON objects with their counts, keyed by pool id.
			JSONObject statsJson = new JSONObject();
			for (Map.Entry<Integer, List<QuestionStat>> entry : statsMap.entrySet()) {
				JSONArray stats = new JSONArray();
				for (QuestionStat stat : entry.getValue()) {
					stats.put(new JSONObject().put("questionId", stat.getQuestionId()).put("type", stat.getType())
							.put("poolId", stat.getPoolId()).put("correctCount", stat.getTimesAsked())
							.put("totalCount", stat.getTimesCorrect()));
				}
				// JSON object keys must be strings, so the Integer pool id is converted.
				statsJson.put(entry.getKey().toString(), stats);
			}
			JSONObject examJson = new JSONObject();
			for (Map.Entry<Integer, List<ExamBuilder>> entry : examMap.entrySet()) {
				JSONArray exams = new JSONArray();
				for (ExamBuilder exam : entry.getValue()) {
					exams.put(new JSONObject().put("timestamp", exam.getTimestamp()).put("examType", exam.getExamType())
							.put("numQuestions", exam.getNumQuestions()).put("score", exam.getScore()));
				}
				examJson.put(entry.getKey().toString(), exams);
			}
			// Result shape: {"statsMap": {"<poolId>": [stat objects]}, "examMap": {"<poolId>":
			// [exam objects]}}.
			JSONObject saveObject = new JSONObject();
			saveObject.put("statsMap", statsJson);
			saveObject.put("examMap", examJson);
			// getFilesDir is the app's private storage. FileWriter replaces any earlier backup of
			// the same name.
			File backupFile = new File(getFilesDir(), "HTP_Backup.json");
			FileWriter writer;
			writer = new FileWriter(backupFile);
			writer.write(saveObject.toString());
			writer.flush();
			writer.close();

		} catch (JSONException je) {
			Log.e("ERROR", je.getMessage(), je);
		} catch (IOException ie) {
			Log.e("ERROR", ie.getMessage(), ie);
		}

	}

}
