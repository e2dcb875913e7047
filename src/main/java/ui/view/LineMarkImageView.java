/*
 * An image item that stores the text, font size, length and line mode it was made from, and
 * handles touch only to highlight itself and detect double clicks. A press clears the background
 * of every sibling and highlights this view. Two releases within 500 ms call the double-click
 * listener. Unlike the text item, it is never dragged.
 */
package ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.epaste.printer.R;

import java.util.Timer;
import java.util.TimerTask;

public class LineMarkImageView extends ImageView {

	/* 字体长度 */
	private int length;
	/* 字体大小 */
	private int fontSize;
	/* 文字内容 */
	private String text;

	// 辅助线模式
	private int lineMode;

	/* 定时器类，用于简单的双击判断 */
	private Timer timer = new Timer();
	/* 用于双击判断计时，最终时间减去当前双击时第一次创建的时间 */
	private long clickTime;
	/* 上一次双击时第一次创建的时间 */
	private long lastClickTime;
	/* 点击次数 */
	private int clickCount;

	/* 双击监听事件 */
	private LineMarkDoubleClickListener doubleClickListener;

	/**
	 * Holds the most recently scheduled task that resets clickCount 500 ms after a first release.
	 */
	private TimerTask resetTask;

	public LineMarkImageView(Context context) {
		super(context);
	}

	private void clearSiblingBackgrounds() {
		ViewGroup parent = (ViewGroup) getParent();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++)
			parent.getChildAt(i).setBackgroundResource(0);
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getLength() {
		return length;
	}

	public int getLinemode() {
		return lineMode;
	}

	public String getText() {
		return this.text;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Releases at t=2000 and t=2400 give clickCount 2 and a 400 ms gap, so the listener
			// fires. Once the reset task has run, the next release counts as a first release
			// again.
			clickCount++;
			clickTime = System.currentTimeMillis();
			if (clickCount == 1) {
				resetTask = new TimerTask() {
					@Override
					public void run() {
						synchronized (LineMarkImageView.this) {
							clickCount = 0;
						}
					}
				};
				timer.schedule(resetTask, 500);
			} else {
				if (clickTime - lastClickTime < 500 && clickCount == 2
						&& doubleClickListener != null) {
					doubleClickListener.onDoubleClick(this);
				}
			}
			lastClickTime = clickTime;
			break;
		case MotionEvent.ACTION_DOWN:
			clearSiblingBackgrounds();
			setBackgroundResource(R.drawable.view_background);
			break;
		}
		// Every event is consumed, and performClick is never called here, so only the double-click
		// listener reacts to taps.
		return true;
	}

	public void setDoubleClickListener(LineMarkDoubleClickListener doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setLinemode(int linemode) {
		this.lineMode = linemode;
	}

	public void setText(String text) {
		this.text = text;
	}

	public interface LineMarkDoubleClickListener {
		public void onDoubleClick(View view);
	}
}
