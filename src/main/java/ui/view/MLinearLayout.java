/*
 * A LinearLayout that handles touches for itself and its children only after setFocus(true). focus
 * starts false, so a new layout ignores all touches until then.
 */
package ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MLinearLayout extends LinearLayout {

	private boolean focus;

	public MLinearLayout(Context context) {
		super(context);
	}

	public MLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (this.focus) {
			return super.dispatchTouchEvent(ev);
		} else {
			// Returning false reports the event as not handled, so it never reaches the children.
			return false;
		}
	}

	/**
	 * @param focus
	 *            the focus to set
	 */
	public void setFocus(boolean focus) {
		this.focus = focus;
	}

}
