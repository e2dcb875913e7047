/*
 * Lists saved history entries newest first, each with a formatted timestamp and an image read from
 * external storage. Each entry name serves twice: split on underscores it gives the shown
 * timestamp, and it names the folder under epaste/history that holds image.jpg. The image is
 * decoded and rotated synchronously for every row bound.
 */
package ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private Context context;
    private List<String> history;

    public HistoryAdapter(Context context, List<String> history) {
        this.context = context;
        this.history = history;
    }

    /**
     * Joins the first six underscore-separated parts; e.g. "a_b_c_d_e_f" becomes "a-b-c d:e:f".
     * Extra parts are dropped, and fewer than six throws ArrayIndexOutOfBoundsException.
     */
    public String formatDate(String src) {
        String[] split = src.split("_");
        StringBuilder dst = new StringBuilder();
        dst.append(split[0]).append("-").append(split[1]).append("-")
                .append(split[2]).append(" ").append(split[3]).append(":")
                .append(split[4]).append(":").append(split[5]);
        return dst.toString();
    }

    /**
     * Rotates by the given degrees through a Matrix; createBitmap sizes the result to the rotated
     * bounds, so a -90 turn swaps width and height. A null input passes straight through, which
     * covers an unreadable file in loadHistoryImage.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float rotate) {
        if (bitmap == null) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.setRotate(rotate);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
        // createBitmap may return the source itself; the source is recycled only when a new bitmap
        // was made, so the returned bitmap is never a recycled one.
        if (!rotated.equals(bitmap)) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static Bitmap loadHistoryImage(String name) {
        String path = Environment.getExternalStorageDirectory() + "/epaste/history/" + name + "/image.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Rotates a quarter turn counterclockwise; returns null when the file cannot be decoded.
        return rotateBitmap(bitmap, -90);
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        HistoryViewHolder holder;
        if (view == null) {
            holder = new HistoryViewHolder();
            view = View.inflate(context, R.layout.activity_history_item, null);
            holder.dateView = (TextView) view.findViewById(R.id.item_date);
            holder.imageView = (ImageView) view.findViewById(R.id.item_image);
            view.setTag(holder);
        } else {
            holder = (HistoryViewHolder) view.getTag();
        }

        // Reads from the end of the list, so position 0 shows the last entry; with 3 entries,
        // position 0 maps to index 2.
        String name = history.get(history.size() - 1 - position);
        String date = formatDate(name);
        holder.dateView.setText("   " + date);
        // No caching: scrolling back to a row decodes its file again.
        Bitmap bitmap = loadHistoryImage(name);
        holder.imageView.setImageBitmap(bitmap);
        return view;
    }

    static class HistoryViewHolder {
        public TextView dateView;
        public ImageView imageView;
    }
}
