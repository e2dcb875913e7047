/*
 * Draws either a horizontal line or an outlined rectangle or oval with black anti-aliased paint,
 * inset by a 10 px margin, and measures itself to fit that shape. The constructor used decides
 * which. Touch handling matches the text items: a press highlights the view and posts a 200 ms
 * long-press task. After it fires, moves drag the view freely; a release before it fires performs
 * a click.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.epaste.printer.R;

public class DrawView extends View {

	/**
	 * Set only by the shape constructor, and read only when width and height are positive.
	 */
	private int shapeType; // 101: rectangle, 102: oval
	/**
	 * A value of -1 means unset. The line constructor leaves width and height at -1 and the shape
	 * constructor leaves lineLength at -1, which lets onDraw and onMeasure tell the two kinds
	 * apart by checking which one is positive.
	 */
	private int lineLength = -1;
	private int width = -1;
	private int height = -1;
	private int strokeWidth = 2;

	/* 上一次触摸状态 */
	private int lastTouchState;
	/* 当前触摸状态 */
	private int touchState;
	/* 保存点击时的位置 */
	private PointF downPoint = new PointF();
	/* 保存移动时的位置 */
	private PointF movePoint = new PointF();
	/* 长按处理类 */
	private final DrawLongPressTask longPressTask = new DrawLongPressTask();
	/* hander */
	private Handler handler = new Handler();

	private static class DrawLongPressTask implements Runnable {
		boolean expired = false;
		boolean scheduled = false;

		@Override
		public void run() {
			expired = true;
		}
	}

	private void clearSiblingBackgrounds() {
		ViewGroup parent = (ViewGroup) getParent();
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++)
			parent.getChildAt(i).setBackgroundResource(0);
	}

	private void scheduleLongPress() {
		if (!longPressTask.scheduled) {
			longPressTask.expired = false;
			handler.postDelayed(longPressTask, 200);
			longPressTask.scheduled = true;
		}
	}

	private void cancelLongPressTask() {
		if (longPressTask.scheduled) {
			handler.removeCallbacks(longPressTask);
			longPressTask.scheduled = false;
		}
		longPressTask.expired = false;
	}

	public DrawView(Context context, int lineLength, int strokeWidth) {
		super(context);
		this.lineLength = lineLength;
		this.strokeWidth = strokeWidth;
	}

	public DrawView(Context context, int shapeType, int height, int width, int strokeWidth) {
		super(context);
		this.shapeType = shapeType;
		this.height = height;
		this.width = width;
		this.strokeWidth = strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		// A stroke width of 0 keeps the Paint default, a hairline.
		if (this.strokeWidth != 0) {
			paint.setStrokeWidth(this.strokeWidth);
		}
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		if (lineLength > 0) {
			// The line is drawn at y=20 with a 10 px margin on the left. With lineLength 100 it
			// runs from (10,20) to (110,20), and onMeasure makes the view 120×40, so the line sits
			// centered vertically.
			canvas.drawLine(10, 20, 10 + lineLength, 20, paint);
		} else if (height > 0 && width > 0 && shapeType == 101) {
			paint.setStyle(Paint.Style.STROKE);
			// A 50×30 rectangle is drawn from (10,10) to (60,40) inside a measured 70×50 view. A
			// shapeType other than 101 or 102 draws nothing, but the view is still measured at
			// that size.
			canvas.drawRect(10, 10, 10 + width, 10 + height, paint);
		} else if (height > 0 && width > 0 && shapeType == 102) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawOval(new RectF(10, 10, 10 + width, 10 + height), paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored. When neither a line length nor a positive size
		// is set, the view measures 0×0.
		int w = 0;
		int h = 0;
		if (lineLength > 0) {
			w = 20 + lineLength;
			h = 40;
		} else if (height > 0 && width > 0) {
			w = 20 + width;
			h = 20 + height;
		}
		setMeasuredDimension(w, h);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (longPressTask.expired) {
					cancelLongPressTask();
					getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					cancelLongPressTask();
					performClick();
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// Unlike DragTextView there is no select-mode check, so a press always clears the
				// highlight of every sibling.
				clearSiblingBackgrounds();
				setBackgroundResource(R.drawable.view_background);
				downPoint.set(event.getRawX(), event.getRawY());
				getParent().requestDisallowInterceptTouchEvent(true);
				scheduleLongPress();
				touchState = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				lastTouchState = touchState;
				float rawX = event.getRawX();
				float rawY = event.getRawY();
				movePoint.set(rawX, rawY);
				if (longPressTask.expired) {
					if (touchState == 1) {
						int dx = (int) (movePoint.x - downPoint.x);
						int dy = (int) (movePoint.y - downPoint.y);

						// No bounds check is made here, so the view can be dragged partly or fully
						// outside its parent.
						int left = getLeft() + dx;
						int right = getRight() + dx;
						int top = getTop() + dy;
						int bottom = getBottom() + dy;
						layout(left, top, right, bottom);
						// Updating the AbsoluteLayout params keeps the dragged position on the
						// next layout pass. The cast requires an AbsoluteLayout parent.
						AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
						params.x = left;
						params.y = top;
						downPoint.set(movePoint);
					}
				}
				break;
		}
		return true;
	}
	
}
