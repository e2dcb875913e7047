/*
 * Shows a radio-button list of labels with one position marked checked. Tapping a button only
 * reports its position to the listener; the mark moves only when the owner calls
 * setSelectedPosition, which stores the index and redraws every row.
 */
package ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.epaste.printer.R;

public class OptionAdapter extends BaseAdapter {
    private Context context;
    private CharSequence[] labels;
    private OnOptionSelectedListener listener;
    /**
     * Starts at 0, so the first label is checked until set; an out-of-range value leaves every row
     * unchecked.
     */
    private int selectedPosition;

    public OptionAdapter(Context context, CharSequence[] labels) {
        this.context = context;
        this.labels = labels;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int i) {
        return labels[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.custom_spinner_item,
                    null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(labels[position]);
        RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.check);
        // A new listener each bind captures this row's position, so a recycled view reports the
        // row it now shows.
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onSelected(position);
                }
            }
        });
        // Set explicitly both ways because a recycled view, or a just-tapped button, may hold a
        // stale checked state.
        if (position == selectedPosition) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);
        }
        return convertView;
    }

    public interface OnOptionSelectedListener {
        void onSelected(int position);
    }
}
