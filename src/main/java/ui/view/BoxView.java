/*
 * Draws one rectangle per map in items, taking two opposite corners from the "xstart", "ystart",
 * "xend" and "yend" values instead of a corner and a size. A map that lacks any of these keys, or
 * "linethickness", is skipped.
 */
package ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoxView extends View {

    private List<Map<String, Integer>> items;
    private Paint paint;

    public BoxView(Context context) {
        super(context);
        items = new ArrayList<>();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Map<String, Integer> map : items) {
            Integer xstart = map.get("xstart");
            Integer xend = map.get("xend");
            Integer ystart = map.get("ystart");
            Integer yend = map.get("yend");
            Integer linethickness = map.get("linethickness");
            if (xstart == null || xend == null || ystart == null || yend == null
                || linethickness == null) {
                continue;
            }
            Log.e(">>", "onDraw()");
            // The stored values are used directly as edges: xstart=10, ystart=5, xend=40, yend=25
            // covers the area from (10,5) to (40,25).
            canvas.drawRect(xstart.intValue(), ystart.intValue(), xend.intValue(), yend.intValue(), paint);
        }
    }
}
