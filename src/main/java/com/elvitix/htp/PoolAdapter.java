/*
 * Feeds a list of items to an expandable list view. A QuestionStat item becomes a group whose
 * header shows its id and accuracy, with three fixed detail rows: counts, question text and answer
 * text. A SubElement item becomes a group with one row per sub-topic, coloured by how much of it
 * is mastered. Any other item type gives a toString group label and no rows. The unmasteredOnly
 * preference is read once at construction and only changes which colours are used.
 */
package com.elvitix.htp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.exam.ExamUtils;
import app.exam.Question;
import app.exam.QuestionStat;
import app.exam.SubElement;
import app.exam.SubTopic;

import java.util.List;

public class PoolAdapter<T> extends BaseExpandableListAdapter {

	private Activity activity;
	private List<T> items;
	private int groupLayout;
	/**
	 * Attached to each sub-topic's description line in getChildView. Until setClickListener is
	 * called, those lines get a null listener.
	 */
	private OnClickListener clickListener = null;
	/**
	 * Read only in the constructor, so a later change to the preference reaches this adapter only
	 * when a new one is built.
	 */
	private boolean unmasteredOnly = false;
	private SharedPreferences prefs = null;

	public PoolAdapter(Activity c, int groupLayout, List<T> questions) {
		activity = c;
		this.groupLayout = groupLayout;
		items = questions;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		unmasteredOnly = prefs.getBoolean("unmasteredOnly", false);
	}

	public void setClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns a label string, not the item. getChildView reads items directly instead.
		return "child " + childPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	// Text colour for a mastery percentage.
	private int getAccuracyColor(TextView label, double accuracy) {
		// Exactly 100 gives green, or darkGreen when unmasteredOnly is set. At least
		// masteryThreshold gives lightGreen, or yellow when unmasteredOnly is set. Anything lower
		// stays white.
		int color = R.color.white;
		if (accuracy == 100)
			color = unmasteredOnly ? R.color.darkGreen : R.color.green;
		else if (accuracy >= MainActivity.masteryThreshold)
			color = unmasteredOnly ? R.color.yellow : R.color.lightGreen;
		return label.getResources().getColor(color);
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Reuses a recycled row when the list supplies one and inflates list_item only otherwise.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.list_item, null);
		}

		TextView item = (TextView) view.findViewById(R.id.listItem);

		// Every child row is tagged with its group's item, not with a per-row object.
		final T p = items.get(groupPosition);
		view.setTag(p);
		item.setTag(p);

		if (p instanceof QuestionStat) {
			switch (childPosition) {
			case 0:
				item.setText("Asked: " + ((QuestionStat) p).getTimesAsked()
						+ ", Correct: " + ((QuestionStat) p).getTimesCorrect()
						+ ", Accuracy: "
						+ ExamUtils.formatPercent(((QuestionStat) p).getTimesCorrect(),
								((QuestionStat) p).getTimesAsked()));
				break;
			case 1:
				item.setText("Question: "
						+ ((QuestionStat) p).getQuestion().getQuestionText());
				break;
			case 2:
				// Turns the correct-answer letter into a list index, e.g. 'C' - 'A' = 2 selects
				// the third answer. The letter string must be non-empty and within the answer
				// list.
				int index = ((QuestionStat) p).getQuestion().getCorrectAnswer()
						.charAt(0) - 'A';
				item.setText("Answer: "
						+ ((QuestionStat) p).getQuestion().getAnswers()
								.get(index).getText());
				break;
			default:
				item.setText("Unknown child =" + childPosition);
			}
		} else if (p instanceof SubElement) {
			SubElement element = (SubElement) p;
			SubTopic t = element.getSubTopics().get(childPosition);
			// A question counts as mastered only when it has a stat and its correct percentage is
			// strictly above masteryThreshold.
			int mastered = 0;
			for (Question q : t.getQuestions()) {
				QuestionStat stat = q.getStat();
				if (stat != null
						&& ExamUtils.percentOf(stat.getTimesCorrect(),
								stat.getTimesAsked()) > MainActivity.masteryThreshold)
					mastered++;
			}
			double accuracy = ExamUtils.percentOf(mastered, t.getQuestions().size());
			item.setText(t.getName() + ": " + mastered + " of "
					+ t.getQuestions().size() + ", "
					+ ExamUtils.formatPercent(mastered, t.getQuestions().size())
					+ " mastered");
			// One colour, chosen from the sub-topic's mastered share, is used for both lines of
			// the row.
			int color = getAccuracyColor(item, accuracy);
			item.setTextColor(color);
			TextView label2 = (TextView) view.findViewById(R.id.listItemLine2);
			label2.setTextColor(color);
			label2.setText(t.getDescription());
			// Tagging the line with its SubTopic lets the shared click listener tell which
			// sub-topic was tapped.
			label2.setTag(t);
			label2.setOnClickListener(clickListener);
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Must match getChildView: three rows for QuestionStat (cases 0 to 2), one per sub-topic
		// for SubElement, and none for any other type.
		int ret = 0;
		T p = items.get(groupPosition);
		if (p instanceof QuestionStat)
			ret = 3;
		else if (p instanceof SubElement)
			ret = ((SubElement) p).getSubTopics().size();
		return ret;
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object ret = null;
		T p = items.get(groupPosition);

		if (p instanceof QuestionStat)
			ret = ((QuestionStat) p).getQuestionId();
		else if (p instanceof SubElement)
			ret = ((SubElement) p).getName();
		else
			ret = p.toString();
		return ret;
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(groupLayout, null);
		}
		// Reset on every bind, including recycled views.
		view.setBackgroundResource(R.drawable.seperator_gradient);

		TextView tv = (TextView) view.findViewById(R.id.grpListHeader);

		T p = items.get(groupPosition);
		tv.setTag(p);
		String line1 = "";
		if(p instanceof QuestionStat) {
			QuestionStat qs = ((QuestionStat)p);
			line1 = qs.getQuestionId()+", ";
			line1 += ExamUtils.formatPercent(qs.getTimesCorrect(),qs.getTimesAsked())+" accuracy";
		} else if(p instanceof SubElement){
			SubElement se = ((SubElement)p);
			double accuracy = ExamUtils.percentOf(se.getMasteredCount(),se.countQuestions());
			// For a SubElement, the mastered summary and its colour go on the first header line.
			// tv is then switched to the second line, so the shared setText after the branch
			// writes the description there.
			tv.setText(se.getName() + ": " + se.getMasteredCount() + " of "
					+ se.countQuestions()+" mastered"
					+ " "+ExamUtils.formatPercent(se.getMasteredCount(),se.countQuestions())+" mastered");
			tv.setTextColor(getAccuracyColor(tv, accuracy));
			tv = (TextView) view.findViewById(R.id.grpListHeaderLine2);
			line1 = se.getDescription();		
		} else {
			// Other item types return the view untouched, so a recycled header keeps its previous
			// text.
			return view;
		}
		tv.setText(line1);		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
