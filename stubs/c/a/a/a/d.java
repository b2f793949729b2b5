/*
 * Stand-in for the image displayer library that ExamActivity attaches to its figure view. It
 * holds the ImageView; k() is called after a new bitmap is set and redraws the view so it shows
 * that bitmap.
 */
package c.a.a.a;

import android.widget.ImageView;

public class d {

	private final ImageView view;

	public d(ImageView view) {
		this.view = view;
	}

	public void k() {
		view.requestLayout();
		view.invalidate();
	}
}
