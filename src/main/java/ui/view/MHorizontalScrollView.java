/*
 * A HorizontalScrollView that passes every scroll offset change to an optional listener. It reuses
 * MScrollView.OnScrollChangeListener, so one listener type serves both the horizontal and vertical
 * scrollers.
 */
package ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MHorizontalScrollView extends HorizontalScrollView {

	private MScrollView.OnScrollChangeListener scrollListener;

	public MHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MHorizontalScrollView(Context context) {
		super(context);
	}

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first. l and oldl are the new and previous horizontal offsets.
        super.onScrollChanged(l, t, oldl, oldt);
		if (this.scrollListener != null) {
			scrollListener.onScroll(l, t, oldl, oldt);
		}
    }

	/**
	 * Passing null stops the callbacks.
	 */
	public void setOnScrollChangeListener(MScrollView.OnScrollChangeListener listener) {
		this.scrollListener = listener;
	}
}
