package com.elvitix.htp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import app.exam.ExamUtils;
import app.exam.QuestionPool;

/**
 * The start: unpacks the current pools and seeds their stats through PoolInitTask, optionally
 * checks for updates, and offers a practice exam and a study screen for each type, and Settings.
 */
public class MainActivity extends Activity {

	/**
	 * Lowest whole percent at which both pass marks (26 of 35, 37 of 50) pass, while 25 of 35 and
	 * 36 of 50 do not.
	 */
	public static final int masteryThreshold = 74;

	private PoolDatabase database;
	private SharedPreferences preferences;
	private ProgressDialog progressDialog;
	PoolInitTask initTask;
	UpdateTask updateTask;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MainMenuActivity.showProgress(progressDialog, msg.getData());
			if (msg.getData().getInt("msgId") == 6) {
				ExamUtils.lockOrientation(MainActivity.this, false);
				// The update check writes the database too, so it runs only once the init is done.
				if (updateTask == null && preferences.getBoolean("checkForUpdatesOnStartup", false)
						&& MainMenuActivity.isUpdateAllowed(MainActivity.this,
								preferences.getBoolean("wifiOnlyForUpdates", true))) {
					ExamUtils.lockOrientation(MainActivity.this, true);
					updateTask = new UpdateTask(database, MainActivity.this, handler);
					updateTask.start();
				}
			}
		}
	};

	private QuestionPool currentPool(int type) {
		return database.getPool(database.getCurrentPoolId(type));
	}

	private void bindPoolButtons(int examButtonId, int studyButtonId, final int type) {
		findViewById(examButtonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QuestionPool pool = currentPool(type);
				Intent intent = new Intent(MainActivity.this, ExamActivity.class);
				intent.putExtra("PoolId", pool.getPoolId());
				intent.putExtra("TypeId", pool.getType());
				// HelpReader turns "<description>.txt" into the help asset's name.
				intent.putExtra("Filename", pool.getPoolFile() + ".txt");
				intent.putExtra("unmasteredOnly", preferences.getBoolean("unmasteredOnly", false));
				startActivity(intent);
			}
		});
		findViewById(studyButtonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QuestionPool pool = currentPool(type);
				Intent intent = new Intent(MainActivity.this, StudyActivity.class);
				intent.putExtra("PoolId", pool.getPoolId());
				intent.putExtra("TypeId", pool.getType());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		database = new PoolDatabase(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);

		bindPoolButtons(R.id.techExamButton, R.id.techStudyButton, 1);
		bindPoolButtons(R.id.genExamButton, R.id.genStudyButton, 2);
		bindPoolButtons(R.id.extraExamButton, R.id.extraStudyButton, 3);
		findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MainMenuActivity.class));
			}
		});

		if (savedInstanceState == null) {
			ExamUtils.lockOrientation(this, true);
			initTask = new PoolInitTask(database.getCurrentPools(), database, this, handler);
			initTask.start();
		}
	}
}
