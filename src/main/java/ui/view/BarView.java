/*
 * Draws a filled rectangle for each map in the items list, with the map's "x" and "y" values as
 * the top-left corner and its "width" and "height" values as the size. A map that lacks any of the
 * four keys is skipped.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BarView extends View {

    private List<Map<String, Integer>> items;
    private Paint paint;

    public BarView(Context context) {
        super(context);
        items = new ArrayList<>();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Map<String, Integer> map : items) {
            Integer x = map.get("x");
            Integer y = map.get("y");
            Integer w = map.get("width");
            Integer h = map.get("height");
            if (x == null || y == null || w == null || h == null) {
                continue;
            }
            // The right and bottom edges are the corner plus the size: x=10, y=5, width=30,
            // height=20 fills the area from (10,5) to (40,25) with the default fill paint.
            canvas.drawRect(x.intValue(), y.intValue(), x.intValue() + w, y.intValue() + h, paint);
        }
    }
}
