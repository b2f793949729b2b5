/*
 * Runs a timed-free practice exam or a topic study session. loadExam reads the pool, stats and
 * help entries, builds the question list with ExamBuilder and fills statsByQuestion. nextQuestion
 * and previousQuestion then move questionIndex and call showQuestion, which reshuffles the answers
 * into answerOptions slots 0 to 3 (shown as A to D) and colors them by the question's answer
 * state. selectAnswer grades a tap against those slots and updates the counters, the state and the
 * stats. finishExam saves the result and stats and passes the score and review list on. Views must
 * be bound in onCreate before loadExam or restoreState runs, since both touch progressBar.
 */
package com.elvitix.htp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.exam.ExamBuilder;
import app.exam.ExamUtils;
import app.exam.HelpEntry;
import app.exam.HelpReader;
import app.exam.PoolParser;
import app.exam.Question;
import app.exam.QuestionPool;
import app.exam.QuestionStat;
import app.exam.SessionInfo;

import com.elvitix.htp.display.ViewTextScaler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.senab.photoview.PhotoViewAttacher;

// Question answer states: 0 = unanswered, 1 = answered correctly, -1 = answered wrong, 2 = help shown
public class ExamActivity extends Activity { 
	public static String opaqueValue = "iaYQ3RlM1yLJ8xyGz9ICANY6Pp/BBXNva6qk6cRp95xrpmJLgb4ZD+o6XyUZgADV8uUHz0g+fhGtJYvt2+Vckv3mpNW839/FhDEkvZ72ult";
	
	private String examTitle;
	private ScrollView scrollView;
    private ProgressBar progressBar;
    /**
     * Made visible at the start of loadImage and hidden in its finally block; the decode runs on
     * the calling thread, so it is shown and hidden within one call.
     */
    private ProgressBar imageLoadingSpinner;

    /**
     * Shows the "Question n of m" line, or the image error message; showQuestion clears it first
     * on every redraw.
     */
    private TextView resultView;
	private TextView statusView;
	private TextView accuracyView;
	private TextView questionTextView;
	private ImageView imageView;
	/**
	 * Wraps imageView for zooming; loadImage calls update() after each new bitmap so the attacher
	 * works on the new image.
	 */
	private PhotoViewAttacher imageDisplayer;
	private TextView answerAView;
	private TextView answerBView;
	private TextView answerCView;
	private TextView answerDView;
	private TextView passingTextView;
	/**
	 * Holds the answer letter plus help text set by showQuestion; hidden on every move and shown
	 * only by showHelp.
	 */
	private TextView helpView;

	private Button backButton;
	private Button nextButton;
	private Button helpButton;
	private Button finishButton;
	/**
	 * Set by onPause and cleared by onResume; onStart runs before onResume, so on a return from
	 * the background it is still true and onStart redraws instead of building a new exam.
	 */
	boolean paused = false;

	/**
	 * Taken from the exam type in loadExam, or from the built exam in topic mode; saved and
	 * restored with the bundle.
	 */
	private int minPassing;
	/**
	 * Position in exam.getQuestions(); loadExam sets it to -1 so the first nextQuestion lands on
	 * 0.
	 */
	private int questionIndex;
	private ExamBuilder exam;
	private Question question = null;
	/**
	 * Keyed by question id and holding only the stats for questions in this exam; showQuestion
	 * reads it and finishExam saves all of its values.
	 */
	private Map<String, QuestionStat> statsByQuestion = new HashMap<String, QuestionStat>();
	private Random random = new Random();

	/**
	 * Rises only when a question moves from state 0 straight to 1, that is a first pick that is
	 * right with no help shown.
	 */
	private int correctCount;
	/**
	 * Rises once per question, on its first pick from state 0 or 2; the percent in updateScore is
	 * correctCount over this.
	 */
	private int answeredCount;
	private PoolDatabase database;
	/**
	 * Slot 0 to 3 holds the answer shown as A to D; rebuilt by shuffleAnswers on every
	 * showQuestion, so the slot of the correct answer can change between visits.
	 */
	private SparseArray<SessionInfo> answerOptions = new SparseArray<SessionInfo>();
	/**
	 * Null for a full practice exam; when set, the title, the result line, the finish button and
	 * whether the score screen starts all switch to study mode.
	 */
	private String subTopic = null;
	/**
	 * From preferences; while true each shown question gets its correct answer picked after a
	 * delay, which chains through the exam. Cleared when an image fails or all questions are
	 * answered.
	 */
	private boolean autoAnswer = false;
	private SharedPreferences preferences;
	/**
	 * Three dimension resource ids; the textSize preference picks one of them in onCreate.
	 */
	private int[] textSizes = new int[3];
	private int textSizeIndex;
	GradientDrawable grayBackground;
	GradientDrawable redBackground;
	GradientDrawable greenBackground;
	GradientDrawable yellowBackground;
	/**
	 * From preferences; makes the finish button show from the start and makes finishExam list
	 * unanswered questions for review as well as wrong ones.
	 */
	private boolean skipAnswers;
	EmptyTouchListener touchListener;
	
	/**
	 * Nine color stops, top to bottom, with the same color at both ends and black between; set on
	 * the question text in onCreate.
	 */
	GradientDrawable questionBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] {0xff8080a0, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff8080a0});

	//============================================================================
	private void restoreState(Bundle savedInstanceState) {
		// Reads back every key that onSaveInstanceState writes, so the key names in both must
		// match; it sets the progress bar, so views must already be bound.
		Log.d(ExamActivity.class.getSimpleName(), "restoreState");
		
		this.question = (Question) savedInstanceState.getSerializable("question");
		SessionInfo answer = (SessionInfo) savedInstanceState.getSerializable("answerMap0");
		answerOptions.put(0, answer);
		answer = (SessionInfo) savedInstanceState.getSerializable("answerMap1");
		answerOptions.put(1, answer);
		answer = (SessionInfo) savedInstanceState.getSerializable("answerMap2");
		answerOptions.put(2, answer);
		answer = (SessionInfo) savedInstanceState.getSerializable("answerMap3");
		answerOptions.put(3, answer);
		this.minPassing = savedInstanceState.getInt("minPassing");
		this.questionIndex = savedInstanceState.getInt("currentQuestionIndex");
		this.correctCount = savedInstanceState.getInt("correctCount");
		this.answeredCount = savedInstanceState.getInt("answeredCount");
		
		// Stats were stored as "stats0" to "stats(n-1)" plus a count; the map is rebuilt by id, so
		// the stored order does not matter.
		int size = savedInstanceState.getInt("statsMapSize");
		this.statsByQuestion = new HashMap<String, QuestionStat>();
		for (int i = 0; i < size; ++i) {
			QuestionStat stat = (QuestionStat) savedInstanceState.getSerializable("stats" + i);
			statsByQuestion.put(stat.getQuestionId(), stat);
		}
		
		this.exam = (ExamBuilder) savedInstanceState.getSerializable("exam");
		// Max is one less than the count because progress equals questionIndex, which runs 0 to
		// count-1; with 35 questions the max is 34 and the last question fills the bar.
		progressBar.setMax(exam.getNumQuestions() - 1);
		progressBar.setProgress(questionIndex);

		this.examTitle = savedInstanceState.getString("examTitle");
		this.subTopic = savedInstanceState.getString("SubElementGroupName");
	}
	//============================================================================
	private void loadImage(QuestionPool pool, String imageFile) {
		// Starts empty so the catch messages still have a value if getDir or the pool call fails
		// before the path is built.
		String imagePath = "";
		
		imageLoadingSpinner.setVisibility(View.VISIBLE);

		try {
			// Images sit in a private app directory named after the pool version, one PNG per
			// image name: the name "X" is read from that directory as "X.png".
			File image = getDir(pool.getVersion(), Context.MODE_PRIVATE);
			
			imagePath = image.getAbsolutePath() + File.separator + imageFile + ".png";
			Log.d(ExamActivity.class.getName(), "Loading Image file: '" + imagePath + "'");
			
			InputStream istr = new BufferedInputStream(new FileInputStream(imagePath)); 
			// decodeStream returns null when the bytes are not a decodable image, which no
			// exception catches, so that case is checked below.
			Bitmap bitmap = BitmapFactory.decodeStream(istr); 
			istr.close();
			
			if (bitmap==null) {
				resultView.setText("Image not loaded: " + imagePath);
				Log.e(ExamActivity.class.getName(), "Image not loaded: " + imagePath);
				if (autoAnswer) {
					// Stop auto-answering so the message can be read
					autoAnswer = false;
			        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Image not loaded: " + imagePath)
					       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					           }
					       });					
					builder.show();
				}
			}

			// Runs for a null bitmap as well, which clears any image left from the previous
			// question.
			imageView.setImageBitmap(bitmap);
			imageDisplayer.update();
		} catch (FileNotFoundException e) {
			resultView.setText("Image not loaded: " + imagePath);
			Log.e(ExamActivity.class.getName(), e.getMessage() + "\nImage file not found: " + imagePath);
		} catch (Resources.NotFoundException e) {
			resultView.setText("Image not loaded: " + imagePath);
			Log.e(ExamActivity.class.getName(), e.getMessage() + "\nImage resource not found: " + imagePath);
		} catch (IOException e) {
			resultView.setText("Image not loaded: " + imagePath);
			Log.e(ExamActivity.class.getName(), e.getMessage() + "\nImage resource not found: " + imagePath);
		} finally {
			// Hides the spinner on success and on every caught failure.
			imageLoadingSpinner.setVisibility(View.GONE);
		}
	}

	//============================================================================
	private void showQuestion(Question question) {
		// Maps a slot index to its letter for the help line.
		String ansLabels[] = new String[] { "A", "B", "C", "D" };
		resultView.setText("");

		// Show Next button for skip
		if (question.getAnswerState() == 0) {
			// A question in state 0 can still be answered; any other state, including 2 after
			// help, disables the four answer views on redraw so a revisited question is not graded
			// again.
			nextButton.setText(R.string.skip);

			answerAView.setEnabled(true);
			answerBView.setEnabled(true);
			answerCView.setEnabled(true);
			answerDView.setEnabled(true);
		} else {
			nextButton.setText(R.string.next);

			answerAView.setEnabled(false);
			answerBView.setEnabled(false);
			answerCView.setEnabled(false);
			answerDView.setEnabled(false);
		}

		// Reshuffles on every show. The active flag that marks a wrong pick lives on the answer
		// object, so its red color follows the answer to whatever slot it lands in.
		answerOptions = shuffleAnswers(question);
		// Stays 0 if no slot matches the correct id.
		int correctIndex = 0;
		for (int i = 0; i < answerOptions.size(); ++i) {
			if (answerOptions.get(i).getId().equals(question.getCorrectAnswer())) {
				correctIndex = i;
				break;
			}
		}
		
		if (question.getHelp()!=null) {
			String helpText = question.getHelp().getText();
			// A help text of "*" is a marker replaced by the buyStudyHelp string resource.
			if (helpText.equals("*")) {
				helpText = getResources().getString(R.string.buyStudyHelp);
			}
			// If the correct answer was shuffled into slot 2, this reads "Answer: C: " followed by
			// the help text.
			helpView.setText("Answer: " + ansLabels[correctIndex] + ": " + helpText);
		}
		else {
			helpView.setText("Answer: " + ansLabels[correctIndex]);
		}

		// Reset all four first so colors from the previous question never carry over; states 0 and
		// 2 stay gray.
		answerAView.setBackgroundDrawable(grayBackground);
		answerBView.setBackgroundDrawable(grayBackground);
		answerCView.setBackgroundDrawable(grayBackground);
		answerDView.setBackgroundDrawable(grayBackground);
		
		// On wrong answer, show correct answer in yellow
		if (question.getAnswerState()==-1) {
			// Red marks each answer picked wrongly before; the correct slot is then painted yellow
			// over its gray.
			answerAView.setBackgroundDrawable((this.answerOptions.get(0).getActive())?redBackground:grayBackground);
			answerBView.setBackgroundDrawable((this.answerOptions.get(1).getActive())?redBackground:grayBackground);
			answerCView.setBackgroundDrawable((this.answerOptions.get(2).getActive())?redBackground:grayBackground);
			answerDView.setBackgroundDrawable((this.answerOptions.get(3).getActive())?redBackground:grayBackground);

			if (correctIndex == 0) {
				answerAView.setBackgroundDrawable(yellowBackground);
			}
			else if (correctIndex == 1) {
				answerBView.setBackgroundDrawable(yellowBackground);
			}
			else if (correctIndex == 2) {
				answerCView.setBackgroundDrawable(yellowBackground);
			}
			else if (correctIndex == 3) {
				answerDView.setBackgroundDrawable(yellowBackground);
			}
		}
		else if (question.getAnswerState()==1) {
			// Only the correct slot turns green; the others stay gray.
			if (correctIndex == 0) {
				answerAView.setBackgroundDrawable(greenBackground);
			}
			else if (correctIndex == 1) {
				answerBView.setBackgroundDrawable(greenBackground);
			}
			else if (correctIndex == 2) {
				answerCView.setBackgroundDrawable(greenBackground);
			}
			else if (correctIndex == 3) {
				answerDView.setBackgroundDrawable(greenBackground);
			}
		}
		
		// Back is off on the first question and next is off on the last, so with 35 questions
		// index 34 can only be left by back or finish.
		backButton.setEnabled((questionIndex != 0));
		nextButton.setEnabled((questionIndex != exam.getNumQuestions()-1));

		imageView.setVisibility(View.GONE);

		if (questionIndex < exam.getNumQuestions()) {
			Log.d(ExamActivity.class.getName(), question.getId()+", "+question.getQuestionText() + ", URL: '" + question.getImageUrl() + "'");
			
			// If image file name, load image
			if (question.getImageUrl()==null || question.getImageUrl().length()==0 || question.getImageUrl().equals("null")) {
				imageView.setVisibility(View.GONE);
			}
			else {
				imageView.setVisibility(View.VISIBLE);
				
				loadImage(exam.getPool(), question.getImageUrl());
			}

			scrollView.setVerticalScrollBarEnabled(true);

			updateScore();
			if (subTopic==null) {
				// For index 0 of a 35-question exam this reads "Question 1 of 35.".
				resultView.setText("Question " + (questionIndex + 1) + " of " + exam.getNumQuestions() + ".");
			}
			else {
				resultView.setText("Question " + (questionIndex + 1) + " of " + exam.getQuestions().size() + " from " + subTopic);
			}

			// loadExam puts a stat in the map for each exam question it finds in the loaded stats;
			// this lookup relies on that.
			QuestionStat stat = statsByQuestion.get(question.getId());
			statusView.setText(question.getId() + " " + question.getFccPartId());
			// For 3 right out of 4 asked this shows "3/4, " followed by the percent from
			// ExamUtils.
			accuracyView.setText(stat.getTimesCorrect() + "/" + stat.getTimesAsked() + ", "
					+ ExamUtils.formatPercent(stat.getTimesCorrect(), stat.getTimesAsked()));

			questionTextView.setText(question.getQuestionText());
			answerAView.setText("A. " + answerOptions.get(0).getText());
			answerBView.setText("B. " + answerOptions.get(1).getText());
			answerCView.setText("C. " + answerOptions.get(2).getText());
			answerDView.setText("D. " + answerOptions.get(3).getText());
		}
	}
	//============================================================================
	private SparseArray<SessionInfo> shuffleAnswers(Question question) {
		// Fills slots 0 to n-1 by drawing a random answer index and keeping it only if that answer
		// is not already placed, retrying otherwise; it reuses the field and returns it, and
		// showQuestion assigns it back.
		answerOptions.clear();

		for (int i = 0; i < question.getAnswers().size();) {
			int r = Math.abs(random.nextInt()) % question.getAnswers().size();
			if (answerOptions.indexOfValue(question.getAnswers().get(r)) < 0) {
				answerOptions.put(i, question.getAnswers().get(r));
				++i;
			}
		}
		return answerOptions;
	}

	//============================================================================
	// Selects the correct answer automatically after a short delay
	private void highlightCorrectAnswer() {
        // The Handler posts to the calling thread's looper; after 125 ms the runnable finds the
        // slot holding the correct id and calls selectAnswer with that view's id, as a tap would.
        // It reads question and answerOptions when it runs, not when posted.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
				int index = 0;
				for (int i = 0; i < answerOptions.size(); ++i) {
					if (answerOptions.get(i).getId().equals(question.getCorrectAnswer())) {
						index = i;
						break;
					}
				}
				if (index==0) {
					selectAnswer(R.id.examAnswerAView);
				}
				else if (index==1) {
					selectAnswer(R.id.examAnswerBView);
				}
				else if (index==2) {
					selectAnswer(R.id.examAnswerCView);
				}
				else if (index==3) {
					selectAnswer(R.id.examAnswerDView);
				}
            }
        }, 125);
	}
	
	//============================================================================
	private void updateStats(Question question) {
		// Null when no question has been shown yet.
		if (question==null) {
			return;
		}
		
		// Finds the stat by scanning for the matching id, adds one to times asked and, only in
		// state 1, one to times correct. selectAnswer calls it only on the first grading, and not
		// for a right pick after help, so that case adds nothing to the stats.
		Collection<QuestionStat> stats = statsByQuestion.values();
		for (QuestionStat stat: stats) {
			if (stat.getQuestionId().equals(question.getId())) {
				stat.setTimesAsked(stat.getTimesAsked()+1);
				if (question.getAnswerState() == 1) {
					stat.setTimesCorrect(stat.getTimesCorrect()+1);
				}
				break;
			}
		}
	}

	//============================================================================
	private void finishExam() {
		Log.v(ExamActivity.class.getName(), "Exam complete");
		
		// The saved score is correctCount, so picks made after help or after a wrong answer never
		// count.
		exam.setScore(correctCount);
		database.saveExamResult(exam);
		database.saveStats(new ArrayList<QuestionStat>(statsByQuestion.values()), false, null);
		
		Intent showScore = new Intent(ExamActivity.this, ExamCompleteActivity.class);

		showScore.putExtra("correctCount", correctCount);
		showScore.putExtra("maxQuestions", exam.getNumQuestions());
		showScore.putExtra("minPassing", exam.getNumRequired());
		showScore.putExtra("PoolId", exam.getPoolId());
		showScore.putExtra("TypeId", exam.getExamType());
		showScore.putExtra("SubTopic", subTopic);
		
		// Ids go in as "q0", "q1" and so on, with the total in "wrongCount". Since && binds before
		// ||, the test is state -1, or skipAnswers with any state but 1. With states 1, -1, 0 and
		// skipAnswers on, the second and third are listed and wrongCount is 2; with it off only
		// the second.
		int k = 0;
		// Extract questions with wrong answers
		for (int i = 0; i < exam.getQuestions().size(); ++i) {
			Question question = exam.getQuestions().get(i);
			// If wrong or skipped, save for review
			if ((question.getAnswerState() == -1)
				|| (skipAnswers) 
					&& (question.getAnswerState() != 1)) {

				showScore.putExtra("q"+(k), question.getId());
				k++;
			}
		}
		showScore.putExtra("wrongCount", k);
		
		// Topic study closes without the score screen; finish() closes this screen in both modes.
		if (subTopic==null) {
			startActivityForResult(showScore, 0);
		}
		finish();
	}

	/**
	 * State 2 keeps the question countable: selectAnswer still adds to answeredCount, but only
	 * state 0 can add to correctCount. A correct pick after help counts as answered, not
	 * correct. An answered question keeps its state, so it is not counted again.
	 */
	private void showHelp() {
		if (question.getAnswerState() == 0) {
			question.setAnswerState(2);
		}
		// The help line stays visible until the next move hides it.
		helpView.setVisibility(View.VISIBLE);
	}
	//============================================================================
	private void loadExam() {
		Intent intent = getIntent();
		// The launching intent must carry extras, since each read here goes through getExtras().
		int poolId = intent.getExtras().getInt("PoolId");
		int poolType = intent.getExtras().getInt("TypeId");
		boolean unmasteredOnly = intent.getExtras().getBoolean("unmasteredOnly", false);
		String helpFile = intent.getExtras().getString("Filename");
		subTopic = intent.getExtras().getString("SubTopic");
		
		// Only the default type keeps 50 questions; type 1 or 2 gives 35 questions with 26 to
		// pass, and any other type 50 with 37 to pass.
		int numQuestions = 50;
		String poolTitle;

		switch (poolType) {
			case 1: 	poolTitle = "Technician Class"; 
						minPassing = 26;
						numQuestions = 35;
						break;
			case 2: 	poolTitle = "General Class";
						minPassing = 26;
						numQuestions = 35;
						break;
			default:	poolTitle = "Extra Class";
						minPassing = 37;
						break;
		}

		// In a full exam the finish button shows here only with skipAnswers; otherwise
		// selectAnswer shows it once every question is answered.
		if (subTopic==null) {
			setTitle(poolTitle + " Practice Exam");
			if (skipAnswers) {
				finishButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			setTitle(subTopic + " Study");
			finishButton.setVisibility(View.VISIBLE);
		}

		QuestionPool pool = PoolParser.loadPoolFromFile(database.getPool(poolId), this);
			
		// If the stored stats count for this pool differs from the pool's question count, a fresh
		// set is built and saved before the reload below.
		if (QuestionStat.loadStats(database, poolType, poolId).size()!=pool.getNumQuestions()) {
			List<QuestionStat> initStats = QuestionStat.createInitialStats(pool, null);
			Log.d(ExamActivity.class.getName(), 
					"Init Pool " + initStats.size()+" stats; poolType=" + pool.getType()
					+ ", PoolId="+pool.getPoolId());
			QuestionStat.saveStats(database, initStats, true, null);
		}

		// Loaded again so the stats saved just above are included.
		List<QuestionStat> stats = QuestionStat.loadStats(database, poolType, poolId);

		if (subTopic == null) {
			exam = ExamBuilder.generate(pool, stats, numQuestions, minPassing, preferences);
		} 
		else {
			exam = ExamBuilder.generateForTopic(pool, stats, subTopic, preferences);
			// In topic mode the count and pass mark come from the exam ExamBuilder built.
			numQuestions = exam.getNumQuestions();
			minPassing = exam.getNumRequired();
		}
		// The pool is attached so showQuestion can reach its version when loading images.
		exam.setPool(pool);

		// Help is keyed by question id; a question with no entry gets null help, and showQuestion
		// then shows only the answer letter.
		Map<String, HelpEntry> help = HelpReader.loadHelp(helpFile, this);
		for (Question q : exam.getQuestions()) {
			q.setHelp(help.get(q.getId()));

			for (QuestionStat stat : stats) {
				if (q.getId().equals(stat.getQuestionId())) {
					statsByQuestion.put(stat.getQuestionId(), stat);
					break;
				}
			}
		}
		// -1 so the increment in nextQuestion lands on the first question.
		this.questionIndex = -1;
		progressBar.setMax(exam.getNumQuestions() - 1);
		progressBar.setProgress(0);

		nextQuestion();
	}

	//============================================================================
	private void nextQuestion() {
		// Kept to detect the same question shown twice in a row.
		Question prevQuestion = this.question;

		helpView.setVisibility(View.GONE);

		// If the index passes the end of the list, only an error is logged and the current
		// question stays the same.
		if (questionIndex < exam.getNumQuestions()) {
			questionIndex += 1;
			progressBar.setProgress(questionIndex);
			
			if (questionIndex < exam.getQuestions().size()) {
				this.question = exam.getQuestions().get(questionIndex);
				showQuestion(this.question);
			}
			else {
				Log.e(ExamActivity.class.getSimpleName(), "ERROR:  exceeded question count; count=" + questionIndex
						+ ", size=" + exam.getQuestions().size()
						+ ", max=" + exam.getNumQuestions());
			}
		}
		
		// This duplicate check only logs the full question list; it changes no state.
		if ((prevQuestion != null) && this.question.getId().equals(prevQuestion.getId())) {
			Log.e(ExamActivity.class.getSimpleName(), "ERROR:  Duplicate question; " + answeredCount + ", " + this.question.getId());
			for (Question question : exam.getQuestions()) {
				Log.e(ExamActivity.class.getSimpleName(), "ERROR:  question " + question.getId());
			}
		}

		// With autoAnswer each move schedules a pick, and a right pick moves on again, so the
		// chain runs until next is disabled on the last question.
		if (autoAnswer) {
			highlightCorrectAnswer();
		}
	}

	//============================================================================
	private void previousQuestion() {
		Question prevQuestion = this.question;

		helpView.setVisibility(View.GONE);

		// There is no lower bound check here; the index stays at 0 or above because showQuestion
		// disables back on the first question.
		questionIndex -= 1;
		progressBar.setProgress(questionIndex);
		
		if (questionIndex < exam.getNumQuestions()) {
			this.question = exam.getQuestions().get(questionIndex);
			showQuestion(this.question);
		}
		
		if ((prevQuestion != null) && this.question.getId().equals(prevQuestion.getId())) {
			Log.e(ExamActivity.class.getSimpleName(), "ERROR:  Duplicate question; " + questionIndex + ", " + this.question.getId());
			for (Question question : exam.getQuestions()) {
				Log.e(ExamActivity.class.getSimpleName(), "ERROR:  question " + question.getId());
			}
		}

		if (autoAnswer) {
			highlightCorrectAnswer();
		}
	}

	//============================================================================
	private void updateScore() {
		// No percent is shown before the first answer; the text stays empty and white.
		if (answeredCount >= 1) {
			double percent = ExamUtils.percentOf(correctCount, answeredCount);
			// A percent of 77.777 prints as "77.8%"; the PASSING suffix is added only in a full
			// exam.
			String percentText = String.format("%3.1f%%", percent);
			if (percent >= MainActivity.masteryThreshold) {
				if (subTopic==null) {
					percentText += " PASSING";
				}
				this.passingTextView.setTextColor(getResources().getColor(R.color.green));
			}
			else {
				if (subTopic==null) {
					percentText += " NOT PASSING";
				}
				this.passingTextView.setTextColor(getResources().getColor(R.color.darkRed));
			}
			this.passingTextView.setText(percentText);
		}
		else {
			this.passingTextView.setTextColor(getResources().getColor(R.color.white));
			this.passingTextView.setText("");
		}
	}

	//============================================================================
	protected void onBackButtonClicked() {
		previousQuestion();
	}
	
	//============================================================================
	protected void selectAnswer(int answerId) {
		TextView answerView = null;
		boolean correct = false;

		// The view is looked up from the id so the picked answer can be recolored below.
		answerView = (TextView) findViewById(answerId);

		// Count the answer if the question is new or its help was shown
		if ((question.getAnswerState() == 0) || (question.getAnswerState() == 2)) {
			answeredCount++;
		}

		// The view id picks slot 0 to 3, and the answer in that slot is right when its id equals
		// the question's correct answer id.
		if (answerId== R.id.examAnswerAView) {
			if (answerOptions.get(0).getId().equals(question.getCorrectAnswer())) {
				correct = true;				
			}
		} else if (answerId == R.id.examAnswerBView) {
			if (answerOptions.get(1).getId().equals(question.getCorrectAnswer())) {
				correct = true;				
			}
		} else if (answerId == R.id.examAnswerCView) {
			if (answerOptions.get(2).getId().equals(question.getCorrectAnswer())) {
				correct = true;				
			}
		} else if (answerId == R.id.examAnswerDView) {
			if (answerOptions.get(3).getId().equals(question.getCorrectAnswer())) {
				correct = true;				
			}
		}
		
		if (correct) {
			// If new question (not already wrong), increment correct count
			if (question.getAnswerState() == 0) {
				this.question.setAnswerState(1);
				this.correctCount++;
				updateStats(question);
			}
			// A right pick after help is answered once, and not counted again.
			else if (question.getAnswerState() == 2) {
				this.question.setAnswerState(1);
			}

			// Answer views stay enabled until the next redraw, so further taps only recolor; the
			// state checks keep the counts from rising again.
			answerView.setBackgroundDrawable(greenBackground);

			nextButton.setText(R.string.next);
			// Moves on only while next is enabled, which ends the auto chain on the last question.
			if ((autoAnswer) && (nextButton.isEnabled())) {
				nextQuestion();
			}
		} 
		else {
			// If new or already shown
			if ((question.getAnswerState() == 0)
					|| (question.getAnswerState() == 2)) {
				// Record the wrong answer in the stats
				question.setAnswerState(-1);
				updateStats(question);
			}
			
			// Mark the chosen wrong answer so it is shown red again later
			switch(answerId) {
			case R.id.examAnswerAView:
				// correct is false on this path, so this always sets the flag that showQuestion
				// later paints red.
				this.answerOptions.get(0).setActive(!correct);
				break;
			case R.id.examAnswerBView:
				this.answerOptions.get(1).setActive(!correct);
				break;
			case R.id.examAnswerCView:
				this.answerOptions.get(2).setActive(!correct);
				break;
			case R.id.examAnswerDView:
				this.answerOptions.get(3).setActive(!correct);
				break;
			}
			answerView.setBackgroundDrawable(redBackground);

			// Set again on every wrong pick so a question once answered wrongly stays wrong, even
			// after a later right pick.
			question.setAnswerState(-1);
			if (autoAnswer) {
				nextQuestion();
			}
		}
		
		updateScore();
		// The finish button shows once every question is answered, and after any pick in topic or
		// skip mode.
		if (answeredCount >= exam.getNumQuestions() || (subTopic!=null)
				|| skipAnswers) {

			finishButton.setVisibility(View.VISIBLE);
			if (answeredCount >= exam.getNumQuestions()) {
				autoAnswer = false;
			}
		}
	}

	//============================================================================
	protected void onNextButtonClicked() {
		nextQuestion();
	}

	//============================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: preferences and drawables first, then the layout and views, then
		// listeners; a saved state is restored only once the views exist, and text is scaled last
		// so restored text is scaled too.
		Log.d(ExamActivity.class.getSimpleName(), "onCreate");

		// Get settings
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		skipAnswers = preferences.getBoolean("skipAnswersOption", false);
		textSizes[0] = R.dimen.textSizeN;
		textSizes[1] = R.dimen.textSizeM;
		textSizes[2] = R.dimen.textSizeL;
		
		this.autoAnswer = preferences.getBoolean("autoAnswer", false);
		// Expected to be 0 to 2, since it indexes the three-entry textSizes array.
		this.textSizeIndex = preferences.getInt("textSize", 0);

		// Each gradient is loaded once here and reused for every question.
		grayBackground = (GradientDrawable) getResources().getDrawable(R.drawable.gray_gradient);
		redBackground = (GradientDrawable) getResources().getDrawable(R.drawable.red_gradient);
		greenBackground = (GradientDrawable) getResources().getDrawable(R.drawable.green_gradient);
		GradientDrawable blueBackground = (GradientDrawable) getResources().getDrawable(R.drawable.blue_gradient);
		yellowBackground = (GradientDrawable) getResources().getDrawable(R.drawable.yellow_gradient);

		// Load pool parameters
		database = new PoolDatabase(this);

		setContentView(R.layout.activity_exam);

		scrollView = (ScrollView) findViewById(R.id.examScrollView);
		progressBar = (ProgressBar) findViewById(R.id.examProgressBar);
		imageLoadingSpinner = (ProgressBar) findViewById(R.id.imageLoadingSpinner);
		resultView = (TextView) findViewById(R.id.examResultView);
		statusView = (TextView) findViewById(R.id.examStatusView);
		accuracyView = (TextView) findViewById(R.id.examAccuracyView);
		questionTextView = (TextView) findViewById(R.id.examQuestionTextView);
		imageView = (ImageView) findViewById(R.id.examImageView1);
		imageDisplayer = new PhotoViewAttacher(imageView);
		
		answerAView = (TextView) findViewById(R.id.examAnswerAView);
		answerBView = (TextView) findViewById(R.id.examAnswerBView);
		answerCView = (TextView) findViewById(R.id.examAnswerCView);
		answerDView = (TextView) findViewById(R.id.examAnswerDView);

		backButton = (Button) findViewById(R.id.examBackButton);
		nextButton = (Button) findViewById(R.id.examNextButton);
		helpButton = (Button) findViewById(R.id.helpButton);
		finishButton = (Button) findViewById(R.id.finishButton);
		
		passingTextView = (TextView) findViewById(R.id.examPassingTextView); 
		helpView = (TextView) findViewById(R.id.examHelpView); 

		helpView.setVisibility(View.GONE);
		finishButton.setVisibility(View.GONE);
		questionTextView.setBackgroundDrawable(questionBackground);
		// showQuestion repaints all four answer views anyway, so these only set the look before
		// the first question.
		answerBView.setBackgroundDrawable(grayBackground);
		answerCView.setBackgroundDrawable(grayBackground);
		answerDView.setBackgroundDrawable(grayBackground);
		
		///////////////////////////////////////////////////////
		answerAView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAnswer(R.id.examAnswerAView);
			}
		});
		answerBView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAnswer(R.id.examAnswerBView);
			}
		});
		answerCView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAnswer(R.id.examAnswerCView);
			}
		});
		answerDView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAnswer(R.id.examAnswerDView);
			}
		});
		///////////////////////////////////////////////////////
		answerAView.setOnTouchListener(touchListener);
		answerBView.setOnTouchListener(touchListener);
		answerCView.setOnTouchListener(touchListener);
		answerDView.setOnTouchListener(touchListener);
		scrollView.setOnTouchListener(touchListener);
		
		///////////////////////////////////////////////////////
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackButtonClicked();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextButtonClicked();
			}
		});
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			}
		});
		///////////////////////////////////////////////////////
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishExam();
			}
		});

		// A non-null bundle means the screen was rebuilt, so counts, exam and question come from
		// it instead of the intent.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
			showQuestion(this.question);
		}

		// Scales text of every view under the content root to the chosen size.
		ViewTextScaler.scaleTextSizes(findViewById(android.R.id.content), textSizes[this.textSizeIndex]);

		super.onCreate(savedInstanceState);
	}

	//============================================================================
	@Override
	protected void onDestroy() {
		Log.d(ExamActivity.class.getSimpleName(), "onDestroy");

        super.onDestroy();
	}
	
	//============================================================================
	@Override
	protected void onPause() {
		Log.d(ExamActivity.class.getSimpleName(), "onPause:" + paused);
		// Read by onStart to choose between building an exam and redrawing.
		paused = true;

		super.onPause();
	}

	//============================================================================
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores all saved fields and redraws; showQuestion reshuffles, so the answer order can
		// differ from before.
		restoreState(savedInstanceState);
		showQuestion(this.question);
	}
	
	//============================================================================
	@Override
	protected void onResume() {
		Log.d(ExamActivity.class.getSimpleName(), "onResume:" + paused);
		paused = false;

		super.onResume();
	}

	//============================================================================
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(ExamActivity.class.getSimpleName(), "onSaveInstanceState");
		
		// Keys mirror restoreState; stats are numbered in the map's iteration order, which is fine
		// since restore rekeys them by id.
		savedInstanceState.putSerializable("question", this.question);
		int i = 0;
		savedInstanceState.putInt("statsMapSize", statsByQuestion.size());
		for (QuestionStat stat : statsByQuestion.values()) {
			savedInstanceState.putSerializable("stats"+i, stat);
			i++;
		}
		
		// Four slots are saved one by one, so this expects answerOptions to hold slots 0 to 3.
		savedInstanceState.putSerializable("answerMap0", this.answerOptions.get(0));
		savedInstanceState.putSerializable("answerMap1", this.answerOptions.get(1));
		savedInstanceState.putSerializable("answerMap2", this.answerOptions.get(2));
		savedInstanceState.putSerializable("answerMap3", this.answerOptions.get(3));
		savedInstanceState.putInt("minPassing", minPassing);
		savedInstanceState.putInt("currentQuestionIndex", questionIndex);
		savedInstanceState.putInt("correctCount", correctCount);
		savedInstanceState.putInt("answeredCount", answeredCount);
		
		savedInstanceState.putSerializable("exam", exam);
		savedInstanceState.putString("examTitle", examTitle);
		savedInstanceState.putString("SubElementGroupName", subTopic);
	}

	@Override
	protected void onStart() {
		Log.d(ExamActivity.class.getSimpleName(), "onStart");

		super.onStart();
		
		// The first start builds a new exam; a start after onPause redraws the current question
		// and keeps all progress.
		if (!paused) {
			loadExam();
		}
		else {
			showQuestion(this.question);
		}
	}
	//============================================================================

}
