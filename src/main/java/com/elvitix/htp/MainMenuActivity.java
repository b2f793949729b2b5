/*
 * Settings screen: it loads saved preferences into checkboxes and spinners, and writes each change
 * straight back to SharedPreferences. It also lets the user choose the current question pool for
 * types 1, 2 and 3 in three radio groups, using PoolDatabase. Resetting stats and checking for
 * updates both run worker tasks that post Bundles to the handler. A msgId of 6 from a task
 * re-enables the reset buttons, refreshes the pool views and unlocks orientation. The reset
 * buttons learn which pools to act on from view tags set by refreshPoolViews, so that method must
 * run before any click.
 */
package com.elvitix.htp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import app.exam.ExamUtils;
import app.exam.PoolLoader;
import app.exam.QuestionPool;

import com.elvitix.htp.display.ViewTextScaler;

import java.util.ArrayList;
import java.util.List;

/**
 * Types 1, 2 and 3 map to the tech, gen and extra radio groups and reset buttons throughout this
 * class.
 */
public class MainMenuActivity extends Activity {

	private RadioGroup techRadioGroup;
	private RadioGroup genRadioGroup;
	private RadioGroup extraRadioGroup;

	private CheckBox unmasteredCheckBox;
	private CheckBox skipAnswerCheckBox;
	private CheckBox autoAnswerCheckBox;
	private CheckBox updateOnStartupCheckBox;
	private CheckBox wifiOnlyCheckBox;
	private CheckBox autoUpdateCheckBox;

	private Spinner textSizeSpinner;

	private Button resetTechStatsButton;
	private Button resetGenStatsButton;
	private Button resetExtraStatsButton;
	private Button resetButton;
	private Button storeButton;
	private Button checkUpdatesButton;

	private Button techUpdateButton1;
	private Button techUpdateButton2;
	private Button genUpdateButton1;
	private Button genUpdateButton2;
	private Button extraUpdateButton1;
	private Button extraUpdateButton2;
	private Button updateAllButton;
	private Button backupStatsButton;

	/**
	 * Created in onCreate and closed in onDestroy. The same instance is handed to PoolInitTask,
	 * PoolLoader and UpdateTask.
	 */
	private PoolDatabase statsDatabase = null;

	/**
	 * populatePoolRadios puts each checked pool here as type → pool id; a later put for the same
	 * type replaces the earlier one.
	 */
	private SparseIntArray selectedPools = new SparseIntArray();

	/**
	 * Created once in onCreate and shared by every task through the handler. It is not cancelable,
	 * so the user cannot close it while a task is still sending progress.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Each flag mirrors a preference key; its checkbox listener updates the flag and commits the
	 * key in the same step.
	 */
	private boolean unmasteredOnly = false;
	private boolean skipAnswers = false;
	private boolean autoAnswer = false;
	private boolean checkForUpdatesOnStartup = false;
	private boolean wifiOnlyForUpdates = false;
	private boolean autoUpdates = false;

	private SharedPreferences preferences;
	private int textSize;

	private Context context;
	/** The worker that runs Check for updates' tasks one after the other. */
	Thread updateCheck;
	/**
	 * The three entries are indexed by spinner position, which is also what the textSize
	 * preference stores, so the spinner must offer no more than three positions.
	 */
	private int[] textSizeValues = new int[3]; // maps spinner position to
												// dimen

	Handler handler = new Handler() {
		// Runs on the thread that created the activity, so worker tasks report here and every
		// dialog and view change happens on the UI thread.
		public void handleMessage(Message msg) {
			// Tasks put msgId, msgValue and msgText into the Bundle; keys they leave out read as 0
			// or null.
			Bundle bdl = msg.getData();

			// Every message goes through showProgress first, so a 6 has already dismissed the
			// dialog before the buttons are re-enabled below.
			showProgress(progressDialog, bdl);
			// 6 marks a finished task: the four reset buttons disabled before the task started
			// come back, and the views are redrawn because current pools may have changed.
			if (bdl.getInt("msgId") == 6) {
				resetTechStatsButton.setEnabled(true);
				resetGenStatsButton.setEnabled(true);
				resetExtraStatsButton.setEnabled(true);
				resetButton.setEnabled(true);

				refreshPoolViews();
				ExamUtils.lockOrientation(context, false);
			}
		}
	};

	/**
	 * Shows a task's message in the progress dialog; MainActivity's handler uses it too. msgId 0
	 * shows the dialog only when msgValue is 0; 1 sets the progress, 2 adds to it, 3 sets its
	 * maximum, 5 replaces the message and 6 dismisses it. Ids without a case, such as 4, are
	 * ignored.
	 */
	static void showProgress(ProgressDialog progressDialog, Bundle bdl) {
		int msgId = bdl.getInt("msgId");
		int msgValue = bdl.getInt("msgValue");
		String msgText = bdl.getString("msgText");

		// For example, msgId 3 with msgValue 200 and then msgId 2 with msgValue 20 sets the
		// maximum to 200 and the bar to 20.
		switch (msgId) {
		case 0:
			if (msgValue == 0) {
				progressDialog.show();
			}
			break;
		case 1:
			if (progressDialog != null)
				progressDialog.setProgress(msgValue);
			break;
		case 2:
			if (progressDialog != null)
				progressDialog.incrementProgressBy(msgValue);
			break;
		case 3:
			if (progressDialog != null)
				progressDialog.setMax(msgValue);
			break;
		case 5:
			if (progressDialog != null)
				progressDialog.setMessage(msgText);
			break;
		case 6:
			if (progressDialog != null)
				progressDialog.dismiss();
			break;
		}
	}

	/**
	 * Fills at most poolRbArray.size() radios with this type's pools, in the order the database
	 * returns them. With three pools and two radios, the third pool gets no button. Returns how
	 * many shown pools are also in currentPools.
	 */
	private int populatePoolRadios(RadioGroup poolRadioGroup,
			List<RadioButton> poolRbArray, List<Button> poolUpdateButtonArray,
			int type, List<QuestionPool> currentPools) {
		List<QuestionPool> typePools = statsDatabase.getPoolsByType(type);
		int selected = 0;

		for (RadioButton rb : poolRbArray) {
			// Hides every slot first, so with a single pool the second radio stays GONE.
			rb.setVisibility(View.GONE);
		}

		for (int j = 0; j < typePools.size(); j++) {
			boolean selectThis = false;
			QuestionPool pool = typePools.get(j);

			if (j < poolRbArray.size()) {
				RadioButton rb = poolRbArray.get(j);
				rb.setText(pool.getLabel());
				// The tag carries the pool so applyPoolSelection can read its type and id back
				// from the checked button.
				rb.setTag(pool);
				rb.setVisibility(View.VISIBLE);
				rb.setEnabled(true);
				// Matching is by pool id alone.
				for (QuestionPool curPool : currentPools) {
					if(curPool.getPoolId() == pool.getPoolId()){
						selectThis=true;
						Log.v(MainMenuActivity.class.getName(),"Selected: Pool="+pool.getLabel());
						break;
					}
				}

				if (selectThis) {
					// Checking a child of a RadioGroup notifies the group's listener set in
					// onCreate, which saves the selection and refreshes again. On that pass the
					// button is already checked, so no further change event fires.
					rb.setChecked(true);
					selectedPools.put(pool.getType(), pool.getPoolId());
					// The update button at the same index gets the selected pool, so
					// poolUpdateButtonArray needs at least as many entries as poolRbArray.
					Button updateButton = poolUpdateButtonArray.get(j);
					updateButton.setTag(pool);
					selected++;
				}
			}
		}

		return selected;
	}

	/**
	 * If several pools share the type, the last one wins. If none do, the tag keeps its earlier
	 * value, which is null until a pool is first tagged; the reset listeners check for that.
	 */
	private void tagPoolButton(Button poolButton,
			List<QuestionPool> questionPools, int type) {
		for (QuestionPool pool : questionPools) {
			if (pool.getType() == type) {
				poolButton.setTag(pool);
			}
		}
	}

	/**
	 * Finds the child whose id equals checkedId and stores its tagged pool as current for that
	 * type. Every child is cast to RadioButton, so the group must hold only radio buttons. A
	 * checkedId of -1 (selection cleared) matches nothing and stores nothing.
	 */
	private void applyPoolSelection(PoolDatabase db, RadioGroup poolRG,
			int checkedId) {
		QuestionPool selectPool = null;

		for (int cnt = 0; cnt < poolRG.getChildCount(); cnt++) {
			RadioButton rb = (RadioButton) poolRG.getChildAt(cnt);
			if (rb.getId() == checkedId) {
				selectPool = (QuestionPool) rb.getTag();
				try {
					db.setCurrentPool(selectPool.getType(),
							selectPool.getPoolId());
				} catch (SQLiteException sqe) {
					// On a database error the selection is not saved, and the refresh that follows
					// shows the stored state again.
					Log.e("ERROR", sqe.getMessage());
				}
				break;
			}
		}
	}

	/**
	 * Re-reads the current pools, re-tags the reset buttons, then repopulates each group. It
	 * touches views, so it must run on the UI thread, as it does from the handler and
	 * runOnUiThread.
	 */
	private void refreshPoolViews() {

		List<QuestionPool> currentPools = statsDatabase.getCurrentPools();
		List<Button> updateButtonList;

		updateButtonList=new ArrayList<Button>();
		tagPoolButton(resetTechStatsButton, currentPools, 1);
		tagPoolButton(resetGenStatsButton, currentPools, 2);
		tagPoolButton(resetExtraStatsButton, currentPools, 3);
		// The full list is used by resetButton's listener to reset every type at once.
		resetButton.setTag(currentPools);

		// Technician Pools
		List<RadioButton>rbArray=new ArrayList<RadioButton>();
		rbArray.add((RadioButton) findViewById(R.id.techPoolRadioButton1));
		rbArray.add((RadioButton) findViewById(R.id.techPoolRadioButton2));

		updateButtonList.add(techUpdateButton1);
		updateButtonList.add(techUpdateButton2);
		populatePoolRadios(techRadioGroup, rbArray, updateButtonList,
				1, currentPools);

		// General Pools
		rbArray.clear();
		rbArray.add((RadioButton) findViewById(R.id.genPoolRadioButton1));
		rbArray.add((RadioButton) findViewById(R.id.genPoolRadioButton2));
		updateButtonList.clear();
		updateButtonList.add(genUpdateButton1);
		updateButtonList.add(genUpdateButton2);
		populatePoolRadios(genRadioGroup, rbArray, updateButtonList,
				2, currentPools);

		// Extra Pools
		rbArray.clear();
		rbArray.add((RadioButton) findViewById(R.id.extraPoolRadioButton1));
		rbArray.add((RadioButton) findViewById(R.id.extraPoolRadioButton2));
		updateButtonList.clear();
		updateButtonList.add(extraUpdateButton1);
		updateButtonList.add(extraUpdateButton2);

		populatePoolRadios(extraRadioGroup, rbArray, updateButtonList,
				3, currentPools);

	}

	private void openStore() {
		Intent intent = new Intent(this, StoreActivity.class);
		startActivity(intent);
	}

	private void updateUpdateButtonState(){
		// For example, with Wi-Fi only on and the device on mobile data, the button is disabled.
		checkUpdatesButton.setEnabled(isUpdateAllowed(this, wifiOnlyForUpdates));
	}

	/** Also read by MainActivity for the check on startup. */
	static boolean isUpdateAllowed(Context context, boolean wifiOnlyForUpdates){
		int networkType;
		boolean enable=true;
		// -1 means no active connection.
		networkType = ExamUtils.getNetworkType(context);
		// No connection, disable button
		// if WifiOnly and not on Wi-Fi, disable button
		// else enable Update Button

		if(networkType==-1
				|| ((wifiOnlyForUpdates && networkType!=ConnectivityManager.TYPE_WIFI)))
			enable=false;

		// With wifiOnlyForUpdates false, any connected type returns true; with it true, only
		// TYPE_WIFI does.
		return enable;
	}
	
	/**
	 * Starts the backup screen with request code 1.
	 */
	protected void openStatBackup() {
		Intent intent = new Intent(this, StatBackupActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Reads views and preferences, attaches every listener, then draws the pools. The first
	 * refreshPoolViews comes last so the radio-group listeners are in place and migration has
	 * finished.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);

		// Opened before anything below reads pools.
		statsDatabase = new PoolDatabase(this);
		context = this;

		// Initialize text size mapping
		textSizeValues[0] = R.dimen.textSizeN;
		textSizeValues[1] = R.dimen.textSizeM;
		textSizeValues[2] = R.dimen.textSizeL;

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Default 0 selects the first spinner position and textSizeValues[0].
		textSize = preferences.getInt("textSize", 0);

		// Restore Settings
		unmasteredOnly = preferences.getBoolean("unmasteredOnly", false);
		unmasteredCheckBox = (CheckBox) findViewById(R.id.unmasteredCheckBox);
		unmasteredCheckBox.setChecked(unmasteredOnly);

		skipAnswers = preferences.getBoolean("skipAnswersOption", false);
		skipAnswerCheckBox = (CheckBox) findViewById(R.id.skipAnswerCheckBox);
		skipAnswerCheckBox.setChecked(skipAnswers);

		techRadioGroup = (RadioGroup) findViewById(R.id.techRadioGroup);
		genRadioGroup = (RadioGroup) findViewById(R.id.genRadioGroup);
		extraRadioGroup = (RadioGroup) findViewById(R.id.extraRadioGroup);

		// Reset Stats Buttons Initialize
		resetTechStatsButton = (Button) findViewById(R.id.resetTechStatsButton);
		resetGenStatsButton = (Button) findViewById(R.id.resetGenStatsButton);
		resetExtraStatsButton = (Button) findViewById(R.id.resetExtraStatsButton);
		resetButton = (Button) findViewById(R.id.resetButton);

		// Check and Update buttons
		storeButton = (Button) findViewById(R.id.storeButton);
		checkUpdatesButton = (Button) findViewById(R.id.checkUpdatesButton);

		// The store, auto-answer, auto-update, per-pool update and backup controls are hidden;
		// their saved values are still loaded and their listeners still attached.
		storeButton.setVisibility(View.GONE);

		autoAnswerCheckBox = (CheckBox) findViewById(R.id.autoAnswerCheckBox);
		autoAnswer = preferences.getBoolean("autoAnswer", false);
		autoAnswerCheckBox.setChecked(autoAnswer);
		autoAnswerCheckBox.setVisibility(View.GONE);

		autoUpdateCheckBox = (CheckBox) findViewById(R.id.autoUpdateCheckBox);
		autoUpdates = preferences.getBoolean("autoUpdates", false);
		autoUpdateCheckBox.setChecked(autoUpdates);
		autoUpdateCheckBox.setVisibility(View.GONE);

		updateOnStartupCheckBox = (CheckBox) findViewById(R.id.updateOnStartupCheckBox);
		checkForUpdatesOnStartup = preferences.getBoolean(
				"checkForUpdatesOnStartup", false);
		updateOnStartupCheckBox.setChecked(checkForUpdatesOnStartup);

		wifiOnlyCheckBox = (CheckBox) findViewById(R.id.wifiOnlyforUpdatesCheckBox);
		// Unlike the other options, this one defaults to true.
		wifiOnlyForUpdates = preferences.getBoolean("wifiOnlyForUpdates", true);
		wifiOnlyCheckBox.setChecked(wifiOnlyForUpdates);

		techUpdateButton1 = (Button) findViewById(R.id.applyTechUpdateBtn1);
		techUpdateButton2 = (Button) findViewById(R.id.applyTechUpdateBtn2);
		genUpdateButton1 = (Button) findViewById(R.id.applyGenUpdateBtn1);
		genUpdateButton2 = (Button) findViewById(R.id.applyGenUpdateBtn2);
		extraUpdateButton1 = (Button) findViewById(R.id.applyExtraUpdateBtn1);
		extraUpdateButton2 = (Button) findViewById(R.id.applyExtraUpdateBtn2);
		updateAllButton = (Button) findViewById(R.id.updateAllButton);

		textSizeSpinner = (Spinner) findViewById(R.id.textSizeSpinner);
		textSizeSpinner.setSelection(textSize);

		techUpdateButton1.setVisibility(View.GONE);
		techUpdateButton2.setVisibility(View.GONE);
		genUpdateButton1.setVisibility(View.GONE);
		genUpdateButton2.setVisibility(View.GONE);
		extraUpdateButton1.setVisibility(View.GONE);
		extraUpdateButton2.setVisibility(View.GONE);
		updateAllButton.setVisibility(View.GONE);

		backupStatsButton = (Button) findViewById(R.id.backupStatsButton);
		backupStatsButton.setVisibility(View.GONE);

		// Runs before the first refreshPoolViews at the end of onCreate reads the pools.
		statsDatabase.migratePools();

		skipAnswerCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						skipAnswers = isChecked;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("skipAnswersOption", skipAnswers);
						// commit() writes synchronously on the UI thread; the same pattern repeats
						// in each checkbox listener below.
						editor.commit();
					}
				});

		unmasteredCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						unmasteredOnly = isChecked;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("unmasteredOnly", unmasteredOnly);
						editor.commit();
					}
				});

		autoAnswerCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						autoAnswer = isChecked;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("autoAnswer", autoAnswer);
						editor.commit();

					}
				});

		updateOnStartupCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						checkForUpdatesOnStartup = isChecked;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("checkForUpdatesOnStartup",
								checkForUpdatesOnStartup);
						editor.commit();

					}
				});

		wifiOnlyCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						wifiOnlyForUpdates = isChecked;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("wifiOnlyForUpdates",
								wifiOnlyForUpdates);
						editor.commit();
						// The Wi-Fi rule changed, so the check-updates button is enabled or
						// disabled again at once.
						updateUpdateButtonState();
					}
				});

		/**
		 * Reset stats button click listeners *
		 */
		resetTechStatsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tag is the current pool of type 1, set by tagPoolButton in refreshPoolViews.
				QuestionPool pool = (QuestionPool) v.getTag();
				// A type without a current pool has nothing to reset.
				if (pool == null)
					return;
				// Old stats are deleted on the UI thread before PoolInitTask starts. All reset
				// buttons are then disabled, so a second reset cannot begin until the handler sees
				// msgId 6.
				statsDatabase.deleteStats(pool.getType());

				resetTechStatsButton.setEnabled(false);
				resetGenStatsButton.setEnabled(false);
				resetExtraStatsButton.setEnabled(false);
				resetButton.setEnabled(false);
				// Locking orientation keeps a rotation from recreating the activity while the task
				// reports to this handler; the handler unlocks it.
				ExamUtils.lockOrientation(context, true);
				PoolInitTask init;
				init = new PoolInitTask((QuestionPool) v.getTag(),
						statsDatabase, v.getContext(), handler);
				init.start();
			}
		});

		// Same sequence as the tech reset, for the type-2 pool.
		resetGenStatsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QuestionPool pool = (QuestionPool) v.getTag();
				// A type without a current pool has nothing to reset.
				if (pool == null)
					return;
				statsDatabase.deleteStats(pool.getType());

				resetTechStatsButton.setEnabled(false);
				resetGenStatsButton.setEnabled(false);
				resetExtraStatsButton.setEnabled(false);
				resetButton.setEnabled(false);

				ExamUtils.lockOrientation(context, true);

				PoolInitTask init;
				init = new PoolInitTask((QuestionPool) v.getTag(),
						statsDatabase, v.getContext(), handler);
				init.start();
			}
		});

		// Same sequence as the tech reset, for the type-3 pool.
		resetExtraStatsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QuestionPool pool = (QuestionPool) v.getTag();
				// A type without a current pool has nothing to reset.
				if (pool == null)
					return;
				statsDatabase.deleteStats(pool.getType());
				resetTechStatsButton.setEnabled(false);
				resetGenStatsButton.setEnabled(false);
				resetExtraStatsButton.setEnabled(false);
				resetButton.setEnabled(false);
				ExamUtils.lockOrientation(context, true);
				PoolInitTask init;
				init = new PoolInitTask((QuestionPool) v.getTag(),
						statsDatabase, v.getContext(), handler);
				init.start();
			}
		});

		/** End Reset stats button click listeners **/

		checkUpdatesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				NetworkInfo activeNetwork;
				boolean isConnected;

				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Only a live connection is required here; the Wi-Fi only rule works through the
				// button's enabled state.
				activeNetwork = cm.getActiveNetworkInfo();
				isConnected = (activeNetwork != null && activeNetwork
						.isConnected());
				if (isConnected) {
					AlertDialog.Builder builder;

					builder = new AlertDialog.Builder(v.getContext());
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// do nothing
								}
							});
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Buttons and orientation are locked before the worker starts
									// and released when a task sends msgId 6.
									resetTechStatsButton.setEnabled(false);
									resetGenStatsButton.setEnabled(false);
									resetExtraStatsButton.setEnabled(false);
									resetButton.setEnabled(false);
									ExamUtils.lockOrientation(context, true);
									// The tasks are awaited on a worker thread, so the UI thread
									// keeps handling their progress messages meanwhile.
									updateCheck = new Thread() {
										public void run() {
											// Load new pool definitions
											PoolLoader loader = new PoolLoader(
													statsDatabase, context, handler);
											loader.start();
											try {
												// If interrupted, the error is logged and the update
												// still runs.
												loader.join();
											} catch (InterruptedException e) {
												Log.e(getClass().getName(),
														e.getMessage(), e);
											}
											// Check for updates, apply any changes
											UpdateTask updateTask = new UpdateTask(
													statsDatabase, v.getContext(),
													handler);
											updateTask.start();
											try {
												updateTask.join();
												// Dialogs and views change on the UI thread.
												runOnUiThread(new Runnable() {
													public void run() {
														// isUpdated is read only after join, so the task has
														// finished setting it.
														if (updateTask.isUpdated() == false) {
															AlertDialog.Builder builder = new AlertDialog.Builder(
																	context)
																	.setMessage("No Updates available")
																	.setPositiveButton(
																			"OK",
																			new DialogInterface.OnClickListener() {

																				@Override
																				public void onClick(
																						DialogInterface arg0,
																						int arg1) {
																				}
																			});
															builder.show();
														}
														// Runs whether or not updates were found, so the
														// radios show any new or changed pools.
														refreshPoolViews();
													}
												});
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									};
									updateCheck.start();
								}
							});
					builder.setMessage("This could take several minutes. Continue?");
					builder.show();
				} else {
					// Shown when there is no connected network; nothing is started.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context).setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setMessage("No network connection");
					builder.show();
				}
			}
		});

		techRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Log.v(getClass().getSimpleName(),
								"Tech RBG:" + group.getId() + "," + checkedId);

						// The selection is saved first so that refreshPoolViews redraws from the
						// stored current pools.
						applyPoolSelection(statsDatabase, group, checkedId);
						refreshPoolViews();
					}
				});

		genRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.v(getClass().getSimpleName(), "Gen RBG:"
						+ group.getId() + "," + checkedId);

				applyPoolSelection(statsDatabase, group, checkedId);
				refreshPoolViews();
			}
		});

		extraRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Log.v(getClass().getSimpleName(),
								"Extra RBG:" + group.getId() + "," + checkedId);

						applyPoolSelection(statsDatabase, group, checkedId);
						refreshPoolViews();
					}
				});

		// Resets every type in the current-pool list tagged by refreshPoolViews. It deletes stats
		// per type, then hands the whole list to a single PoolInitTask.
		resetButton.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				resetTechStatsButton.setEnabled(false);
				resetGenStatsButton.setEnabled(false);
				resetExtraStatsButton.setEnabled(false);
				resetButton.setEnabled(false);
				for (QuestionPool pool : (List<QuestionPool>) v.getTag()) {
					statsDatabase.deleteStats(pool.getType());
				}
				ExamUtils.lockOrientation(context, true);
				PoolInitTask init;
				init = new PoolInitTask((List<QuestionPool>) v.getTag(),
						statsDatabase, v.getContext(), handler);
				init.start();
			}
		});

		textSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> that, View view,
					int position, long id) {

				SharedPreferences.Editor editor = preferences.edit();
				// The saved position is restored in onCreate through setSelection.
				editor.putInt("textSize", position);
				editor.commit();
				// Rescales text in every view under the content root to the dimen mapped for this
				// position.
				ViewTextScaler
						.scaleTextSizes(findViewById(android.R.id.content),
								textSizeValues[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		storeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openStore();
			}
		});

		backupStatsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openStatBackup();
			}
		});
		
		// Drawing the pools now also passes each checked radio through the group listeners
		// attached above.
		setTitle("Settings");
		refreshPoolViews();
		// Sets the initial enabled state of the check-updates button from the saved Wi-Fi rule.
		updateUpdateButtonState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database opened in onCreate is closed with the activity.
		if (statsDatabase != null)
			statsDatabase.close();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
