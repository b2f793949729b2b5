/*
 * Shows one question pool as an expandable list of sub-elements and sub-topics with mastery
 * counts, and starts an exam for a tapped sub-topic. onCreate reads the unmasteredOnly preference
 * and the intent extras; loadIntentExtras sets the title and calls showTopics, which loads the
 * pool from its database row and file, attaches stored statistics to each question while counting
 * mastered ones, and installs the adapter. A tapped sub-topic opens ExamActivity for a result, and
 * on return the counts are recomputed on the same pool and the list is redrawn.
 */
package com.elvitix.htp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import app.exam.ExamUtils;
import app.exam.PoolParser;
import app.exam.Question;
import app.exam.QuestionPool;
import app.exam.QuestionStat;
import app.exam.SubElement;
import app.exam.SubTopic;

import java.util.ArrayList;
import java.util.List;

public class StudyActivity extends Activity {
    private PoolDatabase db;
	private ExpandableListView listView;
	private PoolAdapter<SubElement> adapter;
	private int poolId;
	private int typeId;
	/**
	 * Replaced in onCreate by the stored preference, and passed on to each exam.
	 */
	private boolean unmasteredOnly = false;
	private SharedPreferences prefs;
	
	/**
	 * Set by showTopics and read by onActivityResult, which therefore relies on showTopics having
	 * run.
	 */
	private QuestionPool pool;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        db = new PoolDatabase(this);
        
        setContentView(R.layout.activity_study);
        listView = (ExpandableListView) findViewById(R.id.studyListView);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        unmasteredOnly = prefs.getBoolean("unmasteredOnly", false);
        // Expects the launching intent to carry TypeId and PoolId extras.
        loadIntentExtras();
    }
	
	/**
	 * Each question is matched against the stats by a linear scan, stopping at the first equal ID,
	 * so the cost is questions times stats; a question with no matching stat keeps its previous
	 * stat and adds nothing. Example: a topic with 10 questions, 4 of them above the threshold,
	 * gets masteredCount 4, and its element adds those 4 to its other topics' counts.
	 */
	private List<SubElement> buildTopicList(int typeId, int poolId) {
   	 // read user stat for this type of Questions
        // cheap way to associate the stat with the question
        List<SubElement> elements = new ArrayList<SubElement>();
        List<QuestionStat> stats = QuestionStat.loadStats(this.db,typeId, poolId);
        Log.d("StudyActivity","Read typeId="+typeId+", poolId="+poolId+", "+stats.size()+" stats");
        for (SubElement se:pool.getSubElements()) {
          int elementMastered = 0;
          for (SubTopic st:se.getSubTopics()) {
       	   int topicMastered = 0;
       	   for (Question q:st.getQuestions()) {
           	for (QuestionStat stat:stats) {
           		if (stat.getQuestionId().equals(q.getId())) {
           			q.setStat(stat);
           			// A question counts toward topicMastered and elementMastered only when the
           			// percentage is strictly above masteryThreshold. A value equal to the threshold
           			// does not count.
           			if (ExamUtils.percentOf(stat.getTimesCorrect(),stat.getTimesAsked()) > MainActivity.masteryThreshold) {
           				topicMastered++;
           				elementMastered++;
           			}
           			break;
           		}
           	}
           	
           }
       	   st.setMasteredCount(topicMastered);
          }
          se.setMasteredCount(elementMastered);
          elements.add(se);
        }
   	 return elements;
    }
	
	private void loadIntentExtras() {
    	Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
    	// A missing key reads as 0, which falls to the default title.
    	typeId = extras.getInt("TypeId");
    	poolId = extras.getInt("PoolId");
    	switch (typeId) {
    	case 1:
    		setTitle("Technician Class Study");
    		break;
    	case 2:
    		setTitle("General Class Study");
    		break;
    	default:
    		setTitle("Extra Class Study");
    	}
    	showTopics(typeId, poolId);
    	
    }
	
	private void showTopics(int typeId, int poolId) {
		// first query poolinfo for the selected pool
		QuestionPool selectedPool = this.db.getPool(poolId);
		QuestionPool loadedPool = PoolParser.loadPoolFromFile(selectedPool,this);
		pool = loadedPool;
		
		// The loaded pool's own type and ID are used here, not the typeId and poolId passed in.
		List<SubElement> subElements = buildTopicList(loadedPool.getType(), loadedPool.getPoolId());
		adapter = new PoolAdapter<SubElement>(this,R.layout.list_group,subElements);
		adapter.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object o = v.getTag();
				if (o instanceof SubTopic) {
					SubTopic st = (SubTopic)o;
					double mastered = ExamUtils.percentOf(st.getMasteredCount(),st.getQuestions().size());
					
					// With unmasteredOnly on, a tap on a topic whose percentage is at or above the
					// threshold is ignored; a topic exactly at the threshold is thus neither
					// counted as mastered nor opened.
					if (unmasteredOnly && !(unmasteredOnly && mastered < MainActivity.masteryThreshold)) {
						return;
					}
					
					// Only the text before the first comma is passed, so a name "T1A Rules" with
					// 12 questions gives "T1A Rules", while a name containing a comma is cut at
					// it.
					String[] topicParts = (st.getName()+", "+st.getQuestions().size()+" questions").split("[,]");
					startExam(loadedPool,topicParts[0]);
				}
				
			}
		});
		listView.setAdapter(adapter);
	}
	
	protected void startExam(QuestionPool pool, String topic) {
		Intent examActivity = new Intent(this, ExamActivity.class);
		// The exam reads the pool's file name with ".txt" appended.
		examActivity.putExtra("Filename", pool.getPoolFile() + ".txt");
		examActivity.putExtra("PoolId", pool.getPoolId());
		examActivity.putExtra("TypeId", pool.getType());
		examActivity.putExtra("SubTopic", topic);
		examActivity.putExtra("unmasteredOnly", unmasteredOnly);
		startActivityForResult(examActivity, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The setters update the pool's SubElement and SubTopic objects in place; the returned
		// list is not used, and invalidateViews redraws the rows with the new counts.
		buildTopicList(pool.getType(), pool.getPoolId());
		listView.invalidateViews();
	}
}
