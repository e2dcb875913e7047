/*
 * A ScrollView that passes each scroll offset change to an optional listener. It also declares the
 * listener interface that MHorizontalScrollView uses.
 */
package ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MScrollView extends ScrollView {

	private OnScrollChangeListener scrollListener;

	public MScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MScrollView(Context context) {
		super(context);
	}

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener is called after the superclass has updated the scroll state. t and oldt are
        // the new and previous vertical offsets.
        super.onScrollChanged(l, t, oldl, oldt);
		if (this.scrollListener != null) {
			scrollListener.onScroll(l, t, oldl, oldt);
		}
    }

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * Receives the new and previous horizontal (l) and vertical (t) scroll offsets.
	 */
	public interface OnScrollChangeListener {
		public void onScroll(int l, int t, int oldl, int oldt);
	}
}
