/*
 * Lists label size entries, each a map of string keys, picking a layout by whether "key_path"
 * contains ".plist". Such entries get the template layout, with the name, a thumbnail fetched over
 * HTTP by name through Glide, and hidden share and delete icons; other entries show only the name.
 * setItems and addItems change the list given to the constructor in place and then refresh.
 */
package ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.epaste.printer.R;

import java.util.List;
import java.util.Map;

public class LabelSizeAdapter<T> extends BaseAdapter {
    private List<Map<String, String>> items;
    private Context context;

    public LabelSizeAdapter(Context context, List<Map<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Clears then appends through addItems, so one refresh fires; the caller's own list is emptied
     * too, since it is held by reference.
     */
    public void setItems(List<Map<String, String>> items) {
        this.items.clear();
        addItems(items);
    }

    public void addItems(List<Map<String, String>> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and every row is inflated new, so the two layouts never mix
        // through recycling.
        View view;
        // Every entry must carry "key_path", or this throws NullPointerException.
        if (items.get(position).get("key_path").contains(".plist")) {
            // 加载测试模板
            view = View.inflate(context, R.layout.testlayout, null);

            TextView nameText = (TextView) view.findViewById(R.id.tv_labelsize);
            // The thumbnail URL is built from "key_name" plus ".png"; Glide fits it into 1000x500
            // without disk caching, so later binds fetch it again unless it is still in memory.
            ImageView thumbnailImg = (ImageView) view.findViewById(R.id.temp_image);
            ImageView shareImg = (ImageView) view.findViewById(R.id.temp_share);
            ImageView deleteImg = (ImageView) view.findViewById(R.id.temp_delete);
            // 绑定数据
            nameText.setText(items.get(position).get("key_name"));
            // Glide 加载图片

            Glide.with(context)
                    .load("http://www.label-templates.example/epaste_template_image/" + items.get(position).get(
                            "key_name") + ".png")
                    .override(1000, 500)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)    //不使用磁盘缓存
                    .fitCenter()
                    .into(thumbnailImg);

            // 隐藏分享与删除
            shareImg.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps their space, so these rows keep the same layout as
            // rows that show the icons.
            deleteImg.setVisibility(View.INVISIBLE);
        } else {// 其他模板
            view = View.inflate(context, R.layout.layout_label_size_detail_item, null);
            TextView nameText = (TextView) view.findViewById(R.id.tv_labelsize);
            nameText.setText(items.get(position).get("key_name"));
        }
        return view;
    }
}
