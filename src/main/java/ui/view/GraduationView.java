/*
 * Draws ruler tick marks every space px: along the top edge for direction 0, along the left edge
 * for direction 1, and along both for direction 2. When groupMarks is on, every groupSize-th tick
 * is drawn at longLength instead of shortLength. Values come from XML attributes when present,
 * otherwise from the field defaults. The tick count comes from the width and height given to the
 * setters, not from the measured size.
 */
package ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.epaste.printer.R;

public class GraduationView extends View {

	private Paint paint;
	/** 与上下文关联的类对象 */
	private Context context;
	/** 画笔颜色 */
	private int color = 0xffff0000;
	/** 线宽 */
	private float strokeWidth = 2.5f;
	/** 刻度间的间隔 */
	private int space = 20;
	/** 短刻度线的长度 */
	private int shortLength = 20;
	/** 长刻度线长度 */
	private int longLength;
	/** View的宽 */
	private int viewWidth;
	/** View的高 */
	private int viewHeight;
	/** 刻度尺方向 */
	private int direction = 1;
	/** 最大刻度数 */
	private int maxGraduation;
	/** 短刻度线分组数 */
	private int groupSize;
	/** 是否开启分组 */
	private boolean groupMarks = false;

	/**
	 * All constructors funnel here; with null attrs the field defaults stay, so space is 20 until
	 * setSpace is called.
	 */
	public GraduationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// readAttributes creates the paint even when attrs is null, so onDraw has a paint
		// whichever constructor was used.
		readAttributes(attrs);
	}

	public GraduationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GraduationView(Context context) {
		this(context, null);
	}

	/**
	 * Tick i is drawn at x = space*(i+1), from y 0 down to shortLength, so the first tick sits at
	 * space rather than at 0. With space 20 and groupSize 5, ticks fall at x=20, 40, … and the
	 * ticks at 100, 200, … are long.
	 */
	private void drawVerticalTicks(int count, Canvas canvas){
		int groupCounter = 0;
		for (int i = 0; i < count; i++) {
			if (groupMarks) {
				groupCounter++;
				if (groupCounter == groupSize) {
					groupCounter = 0;
					canvas.drawLine(space * (i + 1), 0, space * (i + 1), longLength, paint);
				continue;
				}
			}
			canvas.drawLine(space * (i + 1), 0, space * (i + 1), shortLength, paint);
		}
	}

	/**
	 * 从布局文件中读取属性的方法
	 * 
	 * @param attrs
	 *            AttributeSet
	 */
	private void readAttributes(AttributeSet attrs) {
		// The XML defaults differ from the field defaults: color falls back to black instead of
		// red and direction to 0 instead of 1. The maxGraduation default is viewWidth, which is
		// still 0 because this runs inside the constructor. groupMarks, groupSize and longLength
		// are set only here.
		if (attrs != null) {
			// 获得TypeArray
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GraduationViewAttrs);
			// 获得颜色
			color = typedArray.getInteger(R.styleable.GraduationViewAttrs_lineColor, Color.BLACK);
			// 获得线宽
			strokeWidth = typedArray.getFloat(R.styleable.GraduationViewAttrs_lineWidth, 2.5f);
			// 获得刻度间的间隔
			space = typedArray.getInteger(R.styleable.GraduationViewAttrs_space, 20);
			// 获得刻度线方向
			direction = typedArray.getInt(R.styleable.GraduationViewAttrs_direction, 0);
			// 最大的刻度数
			maxGraduation = typedArray.getInt(R.styleable.GraduationViewAttrs_maxGraduation, viewWidth);
			// 短刻度线分隔间隔
			groupSize = typedArray.getInt(R.styleable.GraduationViewAttrs_groupSize, 20);
			// 是否有分组
			groupMarks = typedArray.getBoolean(R.styleable.GraduationViewAttrs_groupMarks, false);
			// 长刻度线的长度
			longLength = typedArray.getInt(R.styleable.GraduationViewAttrs_longLength, (int) (shortLength * 1.5f));
		}
		// The paint is built after the attributes are read, so it uses their color and stroke
		// width.
		paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Mirrors drawVerticalTicks on the other axis: tick i is drawn at y = space*(i+1), from x 0
	 * out to shortLength or longLength.
	 */
	private void drawHorizontalTicks(int count,Canvas canvas){
		int groupCounter = 0;
		for (int i = 0; i < count; i++) {
			if (groupMarks) {
				groupCounter++;
				if (groupCounter == groupSize) {
					groupCounter = 0;
					canvas.drawLine(0, space * (i + 1), longLength, space * (i + 1), paint);
					continue;
				}
			}
			canvas.drawLine(0, space * (i + 1), shortLength, space * (i + 1), paint);
		}
	}

	public void setPosition(float x,float y){
		// setX and setY place the view through its translation, without changing its layout
		// params.
		this.setX(x);
		this.setY(y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Dividing by space throws when the attribute or setSpace sets it to 0.
		int xNum = viewWidth / space;
		// Integer division drops any partial interval: viewWidth 105 with space 20 gives 5 ticks,
		// at 20 to 100.
		int yNum = viewHeight / space;
		// 画纵横两向刻度线
		if (direction == 2) {
			drawVerticalTicks(xNum,canvas);
			drawHorizontalTicks(yNum,canvas);
		}
		// 画横向刻度线
		if (direction == 1) {
			drawHorizontalTicks(yNum,canvas);

		}
		// 画纵向刻度线
		if (direction == 0) {
			drawVerticalTicks(xNum,canvas);
		}
	}

	/**
	 * 设置最大刻度的方法
	 * 
	 * @param maxGraduation         最大刻度
	 */
	public void setMaxGraduation(int maxGraduation) {
		this.maxGraduation = maxGraduation;
	}

	/**
	 * 设置刻度间的间隔
	 * 
	 * @param space         刻度间的间隔
	 */
	public void setSpace(int space) {
		// The view is not invalidated here, so the new spacing shows on the next draw.
		this.space = space;
	}

	/**
	 * 设置View的高
	 * 
	 * @param viewHeight
	 *            View的高
	 */
	public void setViewHeight(int viewHeight) {
		// Redraws but leaves the layout params alone, unlike setViewWidth.
		this.viewHeight = viewHeight;
		invalidate();
	}

	/**
	 * 设置View的宽
	 * 
	 * @param viewWidth
	 *            View的宽
	 */
	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
		// The view must already have layout params. Changing them in place without setLayoutParams
		// means the new width applies on the next layout pass.
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = viewWidth;
		invalidate();
	}

}
