/*
 * Draws a bitmap scaled by separate X and Y factors inside an AbsoluteLayout parent, and lets the
 * user drag it, stretch it from a right or bottom handle, tap it or double-tap it. Scale changes
 * from setters, zoomIn, zoomOut and handle drags all end in applyScale, which rebuilds drawMatrix,
 * the corner points and the layout params through updateBounds, then calls updateLayout to place
 * the view so that center stays at the view's middle. Touch coordinates are turned into parent
 * coordinates by adding originX/originY, so deltas stay steady while the view itself moves. A
 * press posts a 100 ms PendingTap: dragging only starts once it has expired, and a release before
 * that counts as a click. Releases are also counted against a 500 ms window for the double-click
 * callback.
 */
package ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.epaste.printer.R;

import java.util.Timer;
import java.util.TimerTask;

import ui.MainActivity;

import utils.DensityUtil;

/**
 * 可伸缩、移动的图片控件
 */
public class ScalableImageView extends View {
    /**
     * Posted to the handler 100 ms after a press; once it runs, expired marks the press as a hold
     * rather than a tap. scheduled keeps it to one post per press so it can be removed on release
     * or cancel.
     */
    private static class PendingTap implements Runnable {
        boolean expired = false;
        boolean scheduled = false;

        @Override
        public void run() {
            expired = true;
        }
    }

    /**
     * Called from ACTION_UP when a second release comes within 500 ms of the first.
     */
    public interface DoubleClickListener {
        void onDoubleClick(View view);
    }
    private String barcodeType;
    private Paint textPaint;
    /**
     * Chooses behaviour: 1 and 4 enable the scaling handles, 1 shifts the vertical handle distance
     * by TEXT_SIZE, 2 locks the aspect ratio while stretching, and 2, 4 and 5 use the parent-size
     * rules in zoomIn.
     */
    private int type;
    private String barcodeNumber;
    /**
     * Last raw ACTION_MOVE coordinates, relative to this view.
     */
    private float startX;
    private float startY;
    private int bottomEdge;
    private int rightEdge;
    /**
     * Extra room added to the scaled bitmap size when the view is sized and in every fit check
     * against the parent.
     */
    private int frameHeight;
    private int frameWidth;
    /**
     * Release timestamps; the gap between them must be under 500 ms for a double click.
     */
    private long previousClickTime;
    private long clickTime;
    private DoubleClickListener doubleClickListener;
    /**
     * Releases counted in the current window; resetTask puts it back to 0 500 ms after the first
     * one, on the timer thread.
     */
    private int clickCount;
    /**
     * Current view size, set by updateBounds and used to centre the view on center.
     */
    private int rectWidth;
    private int rectHeight;
    private Point topLeft;
    private Point topRight;
    private Point bottomLeft;
    private Point bottomRight;
    /**
     * View's top-left in parent coordinates, as last computed by updateLayout.
     */
    private int originX;
    private int originY;
    private int handleWidth;
    private int handleHeight;
    private Paint borderPaint;
    private TimerTask resetTask;
    private int parentWidth, parentHeight;
    /**
     * Makes the first updateLayout write 0,0 into the layout params instead of the computed
     * position.
     */
    private boolean firstLayout = true;
    private int imageMode = 0; //IMAGE_FILL_PARENT

    private Bitmap imageBitmap;

    /**
     * View centre in parent coordinates; seeded by onMeasure, moved by drags and by
     * setPositionX/Y.
     */
    private PointF center = new PointF();
    /**
     * Kept in [0, 360) by rotate in 90-degree steps; the matrix built in applyScale only scales
     * and translates.
     */
    private float degree = 0f;

    private boolean showContent = true;
    /**
     * Runs resetTask on its own thread, which is why clickCount is touched under this view's lock.
     */
    private Timer timer = new Timer();
    private float scaleFactorX = 1.0f;
    private float scaleFactorY = 1.0f;
    private Matrix drawMatrix = new Matrix();
    private Paint bitmapPaint;
    /**
     * Handle hit targets in view coordinates, rebuilt by updateBounds.
     */
    private Point rightHandle = new Point();
    private Point bottomHandle = new Point();
    private Point anchorPoint = new Point();
    private Path outlinePath = new Path();
    /**
     * 0 idle, 1 move, 2 stretch X, 3 stretch Y, as chosen by hitTest on press.
     */
    private int touchMode = 0;//TOUCH_INIT
    private int padding = 0;
    private boolean hasBackgroundResource;
    private int paintColor = Color.WHITE;
    private int strokeWidth = 2;
    private boolean enabled = true;
    /**
     * Last processed touch in parent coordinates; after each move it takes touchPoint's value, so
     * every delta covers one event only.
     */
    private PointF touchDownPoint = new PointF();
    private PointF touchPoint = new PointF();
    private int extraOffset = 0;
    private boolean firstMeasure = true;
    private boolean moved = false;
    private final PendingTap pendingTap = new PendingTap();
    private Handler handler = new Handler();
    private String path;
    /**
     * Reused by onDraw for each frame's clip bounds.
     */
    private Rect clipBounds;
    public ScalableImageView(Context context, int type) {
        this(context, type, "");

    }

    /**
     * init builds the paints; its applyScale call does nothing here because no bitmap is set yet.
     */
    public ScalableImageView(Context context, int type, String barcodeNumber) {
        super(context);
        this.type = type;
        this.barcodeNumber = barcodeNumber;
        init();
    }

    /**
     * Clamps to [0.1, 4.0], then rounds to two decimals. For example 1.05 × 1.05 = 1.1025 gives
     * round(110.25) = 110, so 1.10; 5.0 gives 4.0.
     */
    private float clampScale(float flt) {
        if (flt <= 0.1f) {
            flt = 0.1f;
        } else if (flt >= 4.0f) {
            flt = 4.0f;
        }
        return (float) Math.round(flt * 100) / 100;
    }

    private float deltaX(PointF a, PointF b) {
        return b.x - a.x;
    }

    /**
     * For type 1 the text height is taken off, so for center.y 100, touch y 180 and TEXT_SIZE 42
     * the result is 38.
     */
    private float deltaY(PointF a, PointF b) {
        if (type == 1) {
            return b.y - a.y - TEXT_SIZE;
        }
        return b.y - a.y;
    }

    private float distance(PointF a, PointF b) {
        float x = b.x - a.x;
        float y = b.y - a.y;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is painted into a new
     * ARGB_8888 bitmap of its intrinsic size, using 50 px for any dimension that is not positive.
     * Running out of memory leaves the result null.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            try {
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    int intrinsicWidth = drawable.getIntrinsicWidth();
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    Bitmap drawn = Bitmap.createBitmap(intrinsicWidth > 0 ? intrinsicWidth : 50,
                            intrinsicHeight > 0 ? intrinsicHeight : 50, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(drawn);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    bitmap = drawn;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * width and height are the right and bottom coordinates, not sizes. Missing params are created
     * at 0,0 with size (width - fromX) × (height - fromY). With fromX 0, a 200 × 100 box and
     * frameWidth/frameHeight 0, the right handle sits at (200, 50) and the bottom handle at (100,
     * 100).
     */
    private void updateBounds(int fromX, int fromY, int width, int height, float rotation) {
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new AbsoluteLayout.LayoutParams(width - fromX, height - fromY, 0, 0);
            setLayoutParams(layoutParams);
        }

        Point topLeft = new Point(fromX, fromY);
        Point topRight = new Point(width, fromY);
        Point bottomRight = new Point(width, height);
        Point bottomLeft = new Point(fromX, height);
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;

        rectWidth = this.bottomRight.x - this.topLeft.x;
        rectHeight = this.bottomRight.y - this.topLeft.y;
        rightHandle = new Point(this.topRight.x - frameWidth / 2, (this.bottomRight.y - this.topRight.y) / 2);
        bottomHandle = new Point((this.bottomRight.x - frameWidth) / 2, this.bottomRight.y - frameHeight / 2);
    }

    /**
     * Only types 1 and 4 can return a scale mode. The right handle is tested first, so when both
     * are in reach X stretching wins. The reach is the smaller half-size plus 10 px, which is just
     * 10 px when those sizes are 0.
     */
    private int hitTest(float x, float y) {
        int mode = 1;//TOUCH_MOVE
        PointF touch = new PointF(x, y);
        PointF rightCenter = new PointF(rightHandle);
        PointF bottomCenter = new PointF(bottomHandle);
        float rightDistance = distance(touch, rightCenter);
        float bottomDistance = distance(touch, bottomCenter);
        if (type == 1 || type == 4) {
            if (rightDistance < Math.min(frameWidth / 2, handleHeight / 2) + 10)
                mode = 2;//TOUCH_SCALE_X
            else if (bottomDistance < Math.min(handleWidth / 2, frameHeight / 2) + 10) mode = 3;//TOUCH_SCALE_Y

        }
        return mode;
    }

    /**
     * TEXT_SIZE is static, so each new instance overwrites it in pixels for every instance.
     */
    private void init() {
        setDrawingCacheEnabled(true);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(paintColor);
        bitmapPaint.setStrokeWidth(strokeWidth);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(DensityUtil.dpToPx(getContext(), 2.0f));
        borderPaint.setStyle(Paint.Style.STROKE);
        TEXT_SIZE = DensityUtil.spToPx(getContext(), 14.0f);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        clipBounds = new Rect();
        applyScale();
    }

    /**
     * Places the view so that center stays in the middle of rectWidth x rectHeight. rightEdge and
     * bottomEdge receive the right and bottom edges, not sizes.
     */
    private void updateLayout() {
        int w = rectWidth;
        int h = rectHeight;
        // w / 2 is integer division before the float subtraction; center.x 150 with w 101 gives
        // left 100.
        int left = (int) (center.x - w / 2);
        int top = (int) (center.y - h / 2);
        if (originX != left || originY != top) {
            originX = left;
            originY = top;
        }
        int right = left + w;
        int bottom = top + h;
        rightEdge = right;
        bottomEdge = bottom;
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
        // Only the params get 0,0 on the first call; layout() below still uses the computed left
        // and top.
        if (firstLayout) {
            layoutParams.x = 0;
            layoutParams.y = 0;
            firstLayout = false;
        } else {
            layoutParams.x = left;
            layoutParams.y = top;
        }
        // layout() moves the view right away, while the params keep x and y so a later layout pass
        // by the parent leaves it in place.
        layout(left, top, right, bottom);
    }

    /**
     * Does nothing without a bitmap. Size is the scaled bitmap plus frame and padding: a 400 × 300
     * bitmap at 0.5 × 1.0 gives 200 × 300 before those extras.
     */
    private void applyScale() {
        if (imageBitmap != null) {
            Matrix matrix = drawMatrix;
            float scaleX = scaleFactorX;
            float scaleY = scaleFactorY;
            int imgW, imgH;
            imgW = (int) (imageBitmap.getWidth() * scaleX);
            imgH = (int) (imageBitmap.getHeight() * scaleY);
            updateBounds(0, 0, imgW + frameWidth + padding, imgH + frameHeight+ padding, degree);
            matrix.setScale(scaleX, scaleY);
            matrix.setScale(scaleX, scaleY);
            // Shifts the drawn bitmap right and down by padding inside the view.
            matrix.postTranslate(padding, padding);
            // Non-null here because updateBounds creates params when there are none.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = imgW + frameWidth + padding;
            params.height = imgH + frameHeight + padding;
            updateLayout();

        }
    }

    /**
     * Calls setBackgroundResource(0) on every child, this view included; on children of this class
     * that only clears the highlight flag and invalidates.
     */
    private void clearSiblingBackgrounds() {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0, size = parent.getChildCount(); i < size; ++i) {
            parent.getChildAt(i).setBackgroundResource(0);
        }
    }

    /**
     * Resets expired so a new press starts as a possible tap.
     */
    private void schedulePendingTap() {
        if (!pendingTap.scheduled) {
            pendingTap.expired = false;
            handler.postDelayed(pendingTap, 100);
            pendingTap.scheduled = true;
        }
    }

    /**
     * Clearing expired here keeps a finished press from counting as a hold on the next one.
     */
    private void cancelPendingTap() {
        if (pendingTap.scheduled) {
            handler.removeCallbacks(pendingTap);
            pendingTap.scheduled = false;
        }
        pendingTap.expired = false;
    }


    /**
     * 270 plus 90 wraps to 0.
     */
    public void rotate() {
        degree += 90.0f;
        degree = degree % 360.0f;
    }

    /**
     * Values are stored without clamping.
     */
    public void setScale(float scaleX, float scaleY) {
        scaleFactorX = scaleX;
        scaleFactorY = scaleY;
        applyScale();
    }

    public void setImageWithMode(Bitmap bm, int mode) {
        imageMode = mode;
        setImageBitmap(bm);
    }

    /**
     * Tries a 5 % growth, clamped. For types 2, 4 and 5 both factors are accepted only if the
     * scaled bitmap fits the parent sides chosen by MainActivity.orientation and autoSize. For
     * example, a 400 px tall bitmap going from 1.0 to 1.05 gives 420, which a 410 px tall parent
     * rejects when height is checked.
     */
    public void zoomIn() {
        float scaleX = clampScale(getScaleX() * 1.05f);
        float scaleY = clampScale(getScaleY() * 1.05f);
        int x = (int) (imageBitmap.getWidth() * scaleX);
        int y = (int) (imageBitmap.getHeight() * scaleY);
        if (type == 2 || type == 4 || type == 5) {
            ViewGroup parent = (ViewGroup) getParent();
            parentWidth = parent.getWidth();
            parentHeight = parent.getHeight();
            if (MainActivity.orientation == 0 && MainActivity.autoSize == 0) {
                if (y <= parentHeight) {
                    scaleFactorY = scaleY;
                    scaleFactorX = scaleX;
                }
            } else if (MainActivity.orientation == 0 && MainActivity.autoSize == 1) {
                if (y <= parentHeight && x <= parentWidth) {
                    scaleFactorY = scaleY;
                    scaleFactorX = scaleX;
                }
            } else if (MainActivity.orientation == 1 && MainActivity.autoSize == 0) {
                if (x <= parentWidth) {
                    scaleFactorY = scaleY;
                    scaleFactorX = scaleX;
                }
            } else if (MainActivity.orientation == 1 && MainActivity.autoSize == 1) {
                if (x <= parentWidth && y <= parentHeight) {
                    scaleFactorY = scaleY;
                    scaleFactorX = scaleX;
                }
            }
        } else {
            // Other types check each axis on its own against the parent size cached by an earlier
            // move or zoom, less frame and padding.
            if (x <= parentWidth - frameWidth - padding) {
                scaleFactorX = scaleX;
            }
            if (y <= parentHeight - frameHeight - padding) {
                scaleFactorY = scaleY;
            }
        }
        applyScale();
    }

    /**
     * Shrinks by 10 % with no size check. clampScale keeps each factor at or above 0.1.
     */
    public void zoomOut() {
        scaleFactorX = clampScale(getScaleX() * 0.9f);
        scaleFactorY = clampScale(getScaleY() * 0.9f);
        applyScale();
    }

    public boolean isShowContent() {
        return showContent;
    }

    public String getBarcodeNumber() {
        return barcodeNumber;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public float getDegree() {
        return degree;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public boolean getIsSetBackgroundresource() {
        return hasBackgroundResource;
    }

    public int getBottomEdge() {
        return bottomEdge;
    }

    public int getRightEdge() {
        return rightEdge;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns this view's own factor, not View's transform property.
     */
    @Override
    public float getScaleX() {
        return scaleFactorX;
    }

    @Override
    public float getScaleY() {
        return scaleFactorY;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public int getType() {
        return type;
    }

    /**
     * Draws the bitmap through drawMatrix, then outlines the clip bounds in colorPrimary while the
     * view is highlighted, otherwise with a transparent stroke.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBitmap != null) {
            canvas.drawBitmap(imageBitmap, drawMatrix, bitmapPaint);
            if (canvas.getClipBounds(clipBounds) && hasBackgroundResource) {//有背景资源
                borderPaint.setColor(getResources().getColor(R.color.colorPrimary));
                canvas.drawRect(clipBounds, borderPaint);
            } else {
                borderPaint.setColor(Color.TRANSPARENT);
                canvas.drawRect(clipBounds, borderPaint);
            }
            // Every draw re-places the view around center.
            updateLayout();
        }
    }


    /**
     * Placeholder until init sets it from 14 sp.
     */
    private static int TEXT_SIZE = 24;

    /**
     * On the first measure that has params, center becomes the params position plus half their
     * size, so x 20 and width 100 give center.x 70. Without params, center is put at the parent's
     * middle on each measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            int width = parent.getWidth();
            int height = parent.getHeight();
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
            if (lp != null) {
                if (firstMeasure) {
                    this.center.set(lp.x + (lp.width) / 2,
                            lp.y + (lp.height) / 2);
                    firstMeasure = false;
                }
            } else {
                center.set(width / 2, height / 2);
            }
        }
    }

    /**
     * Synchronized on the same lock that resetTask takes when it clears clickCount from the timer
     * thread.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Outside select mode, every sibling highlight is cleared and the gesture is kept
                // from the parent; in select mode the parent may intercept and this view is
                // highlighted too.
                if (!MainActivity.selectMode) {
                    clearSiblingBackgrounds();
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    setBackgroundResource(R.drawable.view_background);
                }
                // Set after the sibling clear, so this view ends up highlighted in both branches.
                hasBackgroundResource = true;
                float x = event.getX();
                float y = event.getY();
                // Stored in parent coordinates to match touchPoint in later moves.
                this.touchDownPoint.set(originX + x, originY + y);
                schedulePendingTap();
                // Hit-tested with view-local coordinates, because the handles are in view
                // coordinates.
                this.touchMode = hitTest(x, y);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                moved = true;
                startX = event.getX();
                startY = event.getY();
                ViewGroup parent = (ViewGroup) getParent();
                parentWidth = parent.getWidth();
                parentHeight = parent.getHeight();
                this.touchPoint.set(startX + originX, startY + originY);

                //trigger move event
                if (pendingTap.expired && this.touchMode == 1) {//TOUCH_MOVE
                    int newLeft = (int) (center.x + this.deltaX(this.touchDownPoint, this.touchPoint) - rectWidth / 2);
                    int newTop = (int) (center.y + (touchPoint.y - touchDownPoint.y) - rectHeight / 2);
                    //move hit padding,can not move
                    if ((newLeft >= 0 && newLeft <= parentWidth - rectWidth) || (newLeft >= 0 && touchPoint.x < touchDownPoint.x) || (newLeft <0 && touchPoint.x > touchDownPoint.x)
                            ||(MainActivity.orientation==0&&MainActivity.autoSize==0&&newLeft>=0)) {
                        center.x += this.deltaX(this.touchDownPoint, this.touchPoint);
                    }
                    // Vertical movement follows the same idea, with more orientation-dependent
                    // cases that let the top go past the bottom limit.
                    if (newTop >= 0 && newTop <= parentHeight - rectHeight || (newTop < 0 && touchPoint.y > touchDownPoint.y)
                            ||(newTop > parentHeight - rectHeight && touchPoint.y < touchDownPoint.y)
                            || ((MainActivity.orientation==1&&MainActivity.autoSize==0)&&newTop>=0)||(MainActivity.orientation==0&&newTop>=0&&newTop<=parentHeight - rectHeight-2)
                            ||(MainActivity.orientation==0&&newTop>=0&&(touchPoint.y < touchDownPoint.y))) {
                        center.y += touchPoint.y - touchDownPoint.y;
                    }

                    // The new originX/originY from here are added to the next event's coordinates.
                    updateLayout();
                }
                // The factor is the distance from center to the touch divided by half the bitmap
                // width: a 200 px bitmap touched 150 px right of center gives 1.5.
                if (this.touchMode == 2) {//TOUCH_SCALE_X
                    int w = imageBitmap.getWidth();
                    w >>= 1;
                    float fx = clampScale(this.deltaX(this.center, this.touchPoint) / w);
                    //check if valid, not move out of parent
                    float fy = scaleFactorY;

                    // Type 2 keeps the aspect ratio by using the same factor on both axes.
                    if (type == 2) {
                        fy = fx;
                    }
                    int x1 = (int) (imageBitmap.getWidth() * fx);
                    int y1 = (int) (imageBitmap.getHeight() * fy);

                    // Type 2 needs both scaled sides to fit the parent; other types only need the
                    // width to fit.
                    if (type == 2) {
                        if (parentWidth >= x1 + frameWidth + padding && parentHeight >= y1 + frameHeight + padding) {
                            scaleFactorX = fx;
                            if (type == 2) {
                                scaleFactorY = fy;
                            }
                            applyScale();
                        }
                    } else {
                        if (parentWidth >= x1 + frameWidth + padding) {
                            scaleFactorX = fx;
                            if (type == 2) {
                                scaleFactorY = fy;
                            }
                            applyScale();
                        }
                    }
                } else if (this.touchMode == 3) {//TOUCH_SCALE_Y
                    // Same as the X case, using deltaY, so type 1 measures from center less
                    // TEXT_SIZE.
                    int h = imageBitmap.getHeight();
                    h >>= 1;
                    float fy = clampScale(this.deltaY(this.center, this.touchPoint) / h);
                    //check if valid, not move out of parent
                    float fx = scaleFactorX;
                    if (type == 2) {
                        fx = fy;

                    }
                    int x2 = (int) (imageBitmap.getWidth() * fx);
                    int y2 = (int) (imageBitmap.getHeight() * fy);

                    // Type 2 needs both scaled sides to fit the parent; other types only need the
                    // height to fit.
                    if (type == 2) {
                        if (parentWidth >= x2 + frameWidth + padding && parentHeight >= y2 + frameHeight + padding) {
                            scaleFactorY = fy;
                            if (type == 2) {
                                scaleFactorX = fx;
                            }
                            applyScale();
                        }
                    } else {
                        if (parentHeight >= y2 + frameHeight + padding) {
                            scaleFactorY = fy;
                            if (type == 2) {
                                scaleFactorX = fx;
                            }
                            applyScale();
                        }
                    }
                }
                // Makes the next move measure from this point.
                this.touchDownPoint.set(this.touchPoint);
                break;
            }
            case MotionEvent.ACTION_UP: {
                this.clickCount = this.clickCount + 1;
                this.clickTime = System.currentTimeMillis();
                if (this.clickCount == 1) {
                    // The first release starts a 500 ms reset. A second release within 500 ms of
                    // the one before fires the listener; a third before the reset does nothing.
                    resetTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (ScalableImageView.this) {
                                clickCount = 0;
                            }
                        }
                    };
                    timer.schedule(resetTask, 500);

                } else if (clickTime - previousClickTime < 500 && this.clickCount == 2) {
                    if (this.doubleClickListener != null) {
                        this.doubleClickListener.onDoubleClick(this);
                    }
                }
                previousClickTime = clickTime;
                this.touchMode = 0;//TOUCH_INIT
                // An expired tap means the press was a hold or drag, so the parent may intercept
                // again; otherwise the release counts as a click.
                if (pendingTap.expired) {
                    cancelPendingTap();
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    cancelPendingTap();
                    //trigger click event
                    performClick();
                }
                break;
            }
            // Cancel and any other action value clear the pending tap and give interception back
            // to the parent.
            case MotionEvent.ACTION_CANCEL:
            default: {
                cancelPendingTap();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public void setBackgroundResource(int resid) {

        if (resid != 0) {//有背景资源
            hasBackgroundResource = true;
        } else {
            hasBackgroundResource = false;
        }
        invalidate();
    }

    public void setBarcodeNumber(String barcodeNumber) {
        this.barcodeNumber = barcodeNumber;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public void setDoubleClickListener(DoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    /**
     * Resizes the view for the current scale factors.
     */
    public void setImageBitmap(Bitmap bm) {
        imageBitmap = bm;
        applyScale();
    }

    /**
     * If toBitmap returns null, applyScale does nothing and onDraw draws nothing.
     */
    public void setImageDrawable(Drawable drawable) {
        imageBitmap = this.toBitmap(drawable);
        applyScale();
    }

    public void setImageResource(int resId) {
        this.setImageDrawable(getContext().getResources().getDrawable(resId));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * x is taken as the view centre, not its left edge.
     */
    public void setPositionX(int x) {
        this.touchPoint.set(x, touchDownPoint.y);
        center.x = x;
        updateLayout();
    }

    /**
     * y is taken as the view centre, not its top edge.
     */
    public void setPositionY(int y) {
        this.touchPoint.set(touchDownPoint.x, y);
        center.y = y;
        updateLayout();
    }

    /**
     * Only stores the factor; the size changes at the next applyScale, and View's own scale
     * property is left untouched.
     */
    @Override
    public void setScaleX(float fx) {
        scaleFactorX = fx;
    }

    @Override
    public void setScaleY(float fy) {
        scaleFactorY = fy;
    }

    public void setShowContent(boolean flag) {
        showContent = flag;
    }


}
