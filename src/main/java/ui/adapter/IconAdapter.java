/*
 * Feeds a RecyclerView with one image per Icon and forwards row clicks to an optional listener.
 * Each holder registers itself as its row's click handler once when created, so binding only swaps
 * the bitmap, and the clicked index is read at click time from the holder's current adapter
 * position.
 */
package ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.epaste.printer.R;

import java.util.List;

import model.Icon;

public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {
    private final LayoutInflater inflater;
    private Context context;
    private List<Icon> icons;
    /**
     * May stay null, in which case clicks are ignored.
     */
    private OnItemClickListener listener;

    public IconAdapter(Context context, List<Icon> icons) {
        this.icons = icons;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.rv_item, parent, false);
        return new IconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        holder.iconView.setImageBitmap(icons.get(position).getBitmap());
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    /**
     * Non-static inner class so the click handler can reach the adapter's listener field.
     */
    class IconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;

        IconViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition reflects moves since binding, and can be
                // RecyclerView.NO_POSITION (-1) during layout changes, so receivers should check
                // pos.
                listener.onItemClick(v, this.getAdapterPosition());
            }
        }
    }
}
