/*
 * Lists saved templates, each with its name, a thumbnail and share and delete buttons. The
 * thumbnail is read from StoragePaths.APP_DIR as the template name plus ".png", while share and
 * delete act on the file at the template's own path through static methods of TemplateActivity.
 * Holders cache the four views so recycled rows only rebind.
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

import java.io.File;
import java.util.List;

import model.Template;

import ui.TemplateActivity;

import utils.StoragePaths;

public class TemplateAdapter extends BaseAdapter {
    /**
     * Held by reference; rows follow list order and getCount follows its size.
     */
    private List<Template> templates;
    private Context context;

    public TemplateAdapter(Context context, List<Template> list) {
        this.context = context;
        this.templates = list;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public Object getItem(int i) {
        return templates.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        TemplateViewHolder holder;
        if (convertView == null) {
            // Same layout as the ".plist" rows of LabelSizeAdapter, but here the share and delete
            // icons stay visible.
            convertView = View.inflate(context, R.layout.testlayout, null);
            holder = new TemplateViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_labelsize);
            holder.thumbView = (ImageView) convertView.findViewById(R.id.temp_image);
            holder.shareView = (ImageView) convertView.findViewById(R.id.temp_share);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.temp_delete);
            convertView.setTag(holder);
        } else {
            holder = (TemplateViewHolder) convertView.getTag();
        }

        // 绑定数据
        holder.nameView.setText(templates.get(position).getName());
        // Glide 加载图片
        Glide.with(context)
                .load(StoragePaths.APP_DIR + File.separator + templates.get(position).getName() + ".png")
                .override(1000, 500)
                .diskCacheStrategy(DiskCacheStrategy.NONE)    //不使用磁盘缓存
                .fitCenter()
                .into(holder.thumbView);
        // Listeners are replaced on each bind and capture position, so a recycled row acts on the
        // template it now shows.
        holder.shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The template is looked up at click time through getItem; its getPath may differ
                // from the thumbnail path built from the name.
                Template temp = (Template) getItem(position);
                String path = temp.getPath();
                File imageFile = new File(path);
                TemplateActivity.shareFile(imageFile);
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Template temp = (Template) getItem(position);
                String path = temp.getPath();
                File imageFile = new File(path);
                // The position is passed so the callee can remove the row; this adapter does not
                // change its own list here.
                TemplateActivity.deleteTemplate(imageFile, position);
            }
        });
        return convertView;
    }

    /**
     * Caches the row's views in the convertView tag so rebinding skips findViewById.
     */
    class TemplateViewHolder {
        TextView nameView;
        ImageView thumbView;
        ImageView shareView;
        ImageView deleteView;
    }
}
