/*
 * A text view that draws an outline box around its text and a 96×96 handle bitmap at its right
 * edge, and acts as its own touch listener. A press on the handle column makes later moves change
 * the width. A press anywhere else makes moves shift the view by adjusting its FrameLayout
 * margins. onTouch only runs once the view is registered through setOnTouchListener.
 */
package ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MTextView extends TextView implements View.OnTouchListener {

	/**
	 * The last raw touch position. It is updated after each move, so every move applies only the
	 * offset since the previous one.
	 */
	float downX, downY;

	// 绘图变量的句柄
	private Paint paint;
	private Rect clipBounds;

	private Bitmap icon;
	private int handleWidth;
	private int handleHeight;
	/**
	 * 4000 when the press started on the handle column, 2000 otherwise. It is set on ACTION_DOWN
	 * and read on each move.
	 */
	private int touchZone;

	protected MTextView(Context context) {
		super(context);
		clipBounds = new Rect();
		// The handle is a blank bitmap created here, and its size sets the hit area used by
		// hitTestZone.
		icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		handleWidth = icon.getWidth();
		handleHeight = icon.getHeight();

	}

	private int hitTestZone(float x, float y) {
		int result = 0;
		// The rectangle covers the rightmost handleWidth px, but only x is compared. With a right
		// edge at 300 and a 96 px handle, presses at x 204–300 start a resize.
		Rect r = new Rect(getRight() - handleWidth, getBottom() / 2 - (handleHeight/2), getRight(), this.getBottom() / 2 + (handleHeight/2));
		// The x passed in is in parent coordinates, like the rect.
		if (r.left <= x && r.right >= x) {
			result = 4000;
		} else {
			result = 2000;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TextPaint paint = new TextPaint(getPaint());
		paint.setStyle(Paint.Style.STROKE);
		// 获得可剪贴画的矩形边界
		canvas.getClipBounds(clipBounds);

		int centerY = this.getHeight() / 2;
		// The box height is the line height times the line count, centered on the view's middle
		// and inset 3 px top and bottom. With a view height of 100 and two 30 px lines, it runs
		// from 23 to 77. It starts 2 px in from the left and ends at the handle.
		int halfTextHeight = (this.getLineHeight() * this.getLineCount()) / 2;
		RectF rect = new RectF(clipBounds.left + 2, centerY - halfTextHeight + 3, clipBounds.right
				- icon.getWidth(), centerY + halfTextHeight - 3);
		// A zero corner radius gives a plain rectangle. The paint is a copy of the text paint set
		// to stroke, so the outline uses the text color.
		canvas.drawRoundRect(rect, 0, 0, paint);
		canvas.drawBitmap(icon, clipBounds.right - 96, clipBounds.bottom / 2 - (icon.getHeight() / 2), this.paint);
	}

	@Override
	protected void onMeasure(int widthmeasurespec, int heightmeasurespec) {
		super.onMeasure(widthmeasurespec, heightmeasurespec);
		// The layout params are forced to wrap content after the superclass measures, so any fixed
		// size set earlier is dropped on the next pass.
		this.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		this.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float x = event.getRawX();
				float y = event.getRawY();
				downX = x;
				downY = y;
				// getX and getY are relative to this view, so adding left and top converts them to
				// the parent coordinates that hitTestZone compares against.
				touchZone = hitTestZone(getLeft() + event.getX(), getTop() + event.getY());
				// 测试鼠标(或手指)按下的点的位置，
				// 其结果是保存在touchZone变量中
				break;
			case MotionEvent.ACTION_MOVE:
				float endX = event.getRawX();
				float endY = event.getRawY();
				int distanceX = (int) (endX - downX);
				int distanceY = (int) (endY - downY);

				// Shifting the left and right margins in opposite directions moves the view
				// without resizing it: distanceX 10 gives leftMargin +10 and rightMargin −10.
				if (touchZone == 2000) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
					int EditLeft = params.leftMargin;
					int EditTop = params.topMargin;
					int EditBottom = params.bottomMargin;
					int EditRight = params.rightMargin;
					// 整体移动：左、上边距增加偏移量，右、下边距减少偏移量
					EditLeft += distanceX;
					EditTop += distanceY;
					EditRight -= distanceX;
					EditBottom -= distanceY;
					params.leftMargin = EditLeft;
					params.topMargin = EditTop;
					params.bottomMargin = EditBottom;
					params.rightMargin = EditRight;
					setLayoutParams(params);
				}
				if (touchZone == 4000) {
					int editWidth = this.getWidth() + distanceX;
					// The width can only change while it stays at least the text size plus the
					// right padding. With 40 px text and 10 px padding, a drag toward 45 px is
					// ignored.
					if (editWidth >= this.getTextSize() + this.getPaddingRight()) {
						this.setWidth(editWidth);
					}
				}
				downX = endX;
				downY = endY;
				break;
		}
		// A layout is requested after every action, down and up included, so margin and width
		// changes take effect. Returning true consumes the gesture.
		v.requestLayout();
		return true;
	}
}
