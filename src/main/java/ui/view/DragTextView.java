/*
 * A text item the user can highlight, drag, resize and rotate on an AbsoluteLayout canvas. A press
 * highlights it and posts a 200 ms long-press task. Moves drag the view only after that task has
 * fired, and the new position is held inside the parent under rules that depend on
 * MainActivity.orientation and direction. A release before the task fires counts as a click, and
 * two releases within 500 ms call the double-click listener. The text size changes in 3 px steps
 * between fixed bounds, and in orientation 1 the width is recomputed from the column count.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.Timer;
import java.util.TimerTask;

import ui.MainActivity;

import utils.App;
import utils.DensityUtil;

public class DragTextView extends TextView {

	// 最大的文字尺寸
	private final int maxTextSize = 138;
	// 最小的文字尺寸
	private final int minTextSize = 17;

	/* 上一次触摸状态 */
	private int lastTouchState;
	/* 当前触摸状态 */
	private int touchState;
	/* 保存点击时的位置 */
	private PointF downPoint = new PointF();
	/* 保存移动时的位置 */
	private PointF movePoint = new PointF();
	/* 倾斜角度 */
	private float rotate;
	/* 绘制类 */
	private Paint paint;
	/* 定时器类，用于简单的双击判断 */
	private Timer timer = new Timer();
	/* 用于双击判断计时，最终时间减去当前双击时第一次创建的时间 */
	private long clickTime;
	/* 上一次双击时第一次创建的时间 */
	private long lastClickTime;
	/* 点击次数 */
	private int clickCount;
	/* 列数 */
	private int column;
	/* 文字内容 */
	private String content;
	/* 文字类型 */
	private String fontType;
	/* 背景是否为选中（背景状态） */
	private boolean backgroundSet;
	/* 长按处理类 */
	private final DragLongPressTask longPressTask = new DragLongPressTask();
	/* hander */
	private Handler handler = new Handler();
	/* 双击监听事件 */
	private DragTextDoubleClickListener doubleClickListener;
	/* 样式 */
	private int fontStyle;


	/**
	 * run only sets expired, and onTouchEvent reads that flag to tell a drag from a tap. scheduled
	 * records whether a post is pending, so at most one post is queued at a time.
	 */
	private static class DragLongPressTask implements Runnable {
		boolean expired = false;
		boolean scheduled = false;

		@Override
		public void run() {
			expired = true;
		}
	}

	/**
	 * Removes the background from every child of the parent, this view included. On DragTextView
	 * children the override below also clears backgroundSet. The parent must be a ViewGroup, so
	 * the view has to be attached.
	 */
	private void clearSiblingBackgrounds() {
		ViewGroup parent = (ViewGroup) getParent();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++)
			parent.getChildAt(i).setBackgroundResource(0);
	}

	/**
	 * expired is reset before posting so that a true value left over from an earlier press cannot
	 * make this press count as a long press.
	 */
	private void scheduleLongPress() {
		if (!longPressTask.scheduled) {
			longPressTask.expired = false;
			handler.postDelayed(longPressTask, 200);
			longPressTask.scheduled = true;
		}
	}

	/**
	 * expired is cleared whether or not the task had already run, so the next press always starts
	 * from the not-expired state.
	 */
	private void cancelLongPressTask() {
		if (longPressTask.scheduled) {
			handler.removeCallbacks(longPressTask);
			longPressTask.scheduled = false;
		}
		longPressTask.expired = false;
	}

	public DragTextView(Context context) {
		super(context);
		this.initPaint();
	}

	/**
	 * 初始化绘制类
	 */
	private void initPaint() {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}

	public boolean isBackgroundSet() {
		return backgroundSet;
	}

	/**
	 * 放大文字
	 */
	public void enlargeText() {
		// The current size is truncated to an int before the step is added: 20.6 px becomes 23.
		int textSize = (int) this.getTextSize() + 3;

		TextPaint paint = this.getPaint();
		Rect targetRect = new Rect();
		String text = this.getText().toString();
		paint.getTextBounds(text, 0, text.length(), targetRect);

		// Because && binds tighter than ||, each orientation is paired with its own limit. With
		// orientation 0 the new size must fit the canvas height minus 2, and with orientation 1
		// the canvas width minus 2. Sizes of 138 or more are never applied.
		if (textSize < maxTextSize) {
			if (MainActivity.orientation == 0 && textSize <= (MainActivity.canvas.getHeight() - 2) || //竖排
					MainActivity.orientation == 1 && textSize <= (MainActivity.canvas.getWidth() - 2)) {  //横排
				System.out.println("textSize -> " + textSize);
				// The width set by setColumn depends on the text size, so in orientation 1 it is
				// recomputed after each size change.
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				// 重新设置大小
				if (MainActivity.orientation == 1)
					this.setColumn(this.column);
			}
		}
	}

	/**
	 * 缩小文字
	 */
	public void shrinkText() {
		// Only sizes above 17 are applied: 21 shrinks to 18, but at 20 the call does nothing
		// because 17 is not above 17. Shrinking needs no canvas check.
		int textSize = (int) (this.getTextSize() - 3);
		TextPaint paint = this.getPaint();
		Rect targetRect = new Rect();
		paint.getTextBounds(this.getText().toString(), 0, this.getText()
				.toString().length(), targetRect);

		if (textSize > minTextSize) {
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// 重新设置大小
			if (MainActivity.orientation == 1)
				this.setColumn(this.column);
		}
	}

	public int getColumn() {
		return column;
	}

	public String getContent() {
		return content;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public String getFontType() {
		return fontType;
	}

	public float getRotate() {
		return rotate;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Canvas.rotate turns the canvas about the view's top-left corner by rotate degrees before
		// the TextView draws, so the text appears rotated while the view's bounds stay the same.
		canvas.rotate(rotate);
		super.onDraw(canvas);
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// Example: releases at t=1000 and t=1300 give clickCount 2 and a 300 ms gap, so
				// onDoubleClick runs. A third release before the 500 ms reset gives clickCount 3
				// and does not fire. The lastClickTime != 0 test rules out the first release ever
				// made.
				clickCount++;
				clickTime = System.currentTimeMillis();
				if (clickCount == 1) {
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							synchronized (DragTextView.this) {
								clickCount = 0;
							}
						}
					};
					timer.schedule(task, 500);
				} else {
					if (clickTime - lastClickTime < 500 && clickCount == 2 && doubleClickListener != null && lastClickTime != 0) {
						doubleClickListener.onDoubleClick(this);
					}
				}
				lastClickTime = clickTime;
				// An expired task means the press was a drag, so the parent may intercept touches
				// again and no click is sent. Otherwise the press counts as a tap and performClick
				// runs. Both paths cancel the task.
				if (longPressTask.expired) {
					cancelLongPressTask();
					getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					cancelLongPressTask();
					performClick();
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// In select mode the other items keep their highlight, so several can be selected
				// at once.
				if(!MainActivity.selectMode) {
					clearSiblingBackgrounds();
				}
				backgroundSet = true;
				setBackgroundResource(R.drawable.view_background);
				downPoint.set(event.getRawX(), event.getRawY());
				// Stops the parent from taking over the move events, so they reach this view while
				// it is being dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
				scheduleLongPress();
				touchState = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				lastTouchState = touchState;
				float rawX = event.getRawX();
				float rawY = event.getRawY();
				movePoint.set(rawX, rawY);
				// Moves that arrive before the 200 ms task fires are ignored, so a quick swipe
				// does not shift the view.
				if (longPressTask.expired) {
					if (touchState == 1) {
						// The offset is measured from the last handled point, because downPoint is
						// moved to movePoint after each step. A down at raw x 100 and a move to
						// 112 shift the view 12 px right, and the next move is then measured from
						// 112.
						int dx = (int) (movePoint.x - downPoint.x);
						int dy = (int) (movePoint.y - downPoint.y);
						ViewGroup viewGroup = (ViewGroup) getParent();
						int parentWidth = viewGroup.getWidth();
						int parentHeight = viewGroup.getHeight();
						int left = getLeft();
						int right = getRight();
						int top = getTop();
						int bottom = getBottom();
						int editLeft = getLeft() + dx;
						int editRight = getRight() + dx;
						int editTop = getTop() + dy;
						int editBottom = getBottom() + dy;
						// If the new left or right edge would leave the parent, the horizontal
						// step is dropped and the old edges are kept. The step is still allowed
						// when it drags an overflowing edge back inward (leftward with the right
						// edge past the parent, or rightward with the left edge below 0). In
						// orientation 0 with direction 0, only a left-edge overflow is blocked.
						if ((editLeft < 0 || editRight > parentWidth)// 横排
								&& !(editRight > parentWidth && movePoint.x < downPoint.x) //横向,向左拖动右方边越界
								&& !(editLeft < 0 && movePoint.x > downPoint.x)//横向,向右拖动左边越界
								&& !(MainActivity.orientation == 0 && MainActivity.direction == 1 && editRight > parentWidth && movePoint.x < downPoint.x)//竖向,向下拖动,向左拖动,右方边越界
								&& !(MainActivity.orientation == 0 && MainActivity.direction == 0 && editLeft >= 0)) {//竖向,向下拖动,右边越界
							editLeft = left;
							editRight = right;
						}
						// Same idea on the vertical axis: a step downward is allowed while the top
						// is above 0. The bottom-overflow exceptions test the current bottom and
						// an upward drag. In orientation 1 with direction 0, overflow is allowed
						// as long as the new top stays at 0 or below it.
						if ((editTop < 0 || editBottom > parentHeight)// 竖排
								&& !(editTop < 0 && movePoint.y > downPoint.y) //竖向,向下拖动,向上拖动,上方边越界
								&& !(MainActivity.orientation == 1 && MainActivity.direction == 1 && bottom > parentHeight && movePoint.y < downPoint.y) //横向,向左拖动,向上拖动,下方边越界
								&& !(MainActivity.orientation == 1 && MainActivity.direction == 0 && editTop >= 0) //横向,下方边越界
								&& !(MainActivity.orientation == 0 && bottom > parentHeight && movePoint.y < downPoint.y)) { //竖向,向下拖动,向上拖动,下方边越界
							editTop = top;
							editBottom = bottom;
						}

						// layout moves the view at once. AbsoluteLayout places children from
						// params.x and params.y, so updating them keeps the new spot on the next
						// layout pass. The cast requires an AbsoluteLayout parent.
						layout(editLeft, editTop, editRight, editBottom);
						AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
						params.x = editLeft;
						params.y = editTop;
						downPoint.set(movePoint);
					}

				}
				break;
		}
		return true;
	}

	/**
	 * 设置背景
	 */
	@Override
	public void setBackgroundResource(int resid) {
		// Keeps backgroundSet in step with every background change, including the clears made by
		// another item's clearSiblingBackgrounds.
		if (resid != 0) {
			backgroundSet = true;
		} else {
			backgroundSet = false;
		}
		super.setBackgroundResource(resid);
	}

	/**
	 * 设置列数
	 */
	public void setColumn(int column) {
		// The width is the text size times the column count, plus 2 dp converted by DensityUtil:
		// with 20 px text and 5 columns that is 100 px plus the margin. A column of -1 switches to
		// wrap content, which needs layout params to be set already.
		this.column = column;
		if (column != -1) {
			this.setWidth((int) (this.getTextSize() * column)
					+ DensityUtil.dpToPx(App.getContext(), 2));
		} else {
			ViewGroup.LayoutParams params = this.getLayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			this.setLayoutParams(params);
		}
	}

	/**
	 * 设置文字内容
	 */
	public void setContent(String content) {
		this.content = content;
	}

	public void setDoubleClickListener(DragTextDoubleClickListener doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	/**
	 * 设置样式
	 */
	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	/**
	 * 设置字体类型
	 */
	public void setFontType(String fontType) {
		this.fontType = fontType;
	}

	/**
	 * 设置倾斜角度
	 */
	public void setRotate(float rotate) {
		this.rotate = rotate;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Forces a redraw, so onDraw applies the rotation to the new text.
		invalidate(); // 重绘VIEW
	}

	/**
	 * Called from onTouchEvent with this view once two releases come within 500 ms.
	 */
	public interface DragTextDoubleClickListener {
		public void onDoubleClick(View view);
	}
}
