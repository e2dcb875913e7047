/*
 * Lists USB devices with a numbered label and the device's system name, and reports row taps by
 * position to an optional listener. Devices can be appended one at a time with addDevice, which
 * refreshes the list.
 */
package ui.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.List;

/**
 * usb设备适配器
 */
public class UsbDeviceAdapter extends BaseAdapter {
    private List<UsbDevice> devices;
    private Context context;
    private OnUsbDeviceSelectedListener listener;

    public UsbDeviceAdapter(Context context, List<UsbDevice> devices) {
        this.devices = devices;
        this.context = context;
    }

    /**
     * Appends to the caller's list without checking duplicates, so the same device added twice
     * shows twice.
     */
    public void addDevice(UsbDevice device) {
        this.devices.add(device);
        notifyDataSetChanged();
    }

    /**
     * Passing null turns taps off, since the click handler checks for null.
     */
    public void setOnItemClickListener(OnUsbDeviceSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        UsbViewHolder holder;
        if (convertView == null) {
            //加载布局
            convertView = View.inflate(context, R.layout.device_detail_item, null);
            // 创建holder
            holder = new UsbViewHolder();
            // 查找控件
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.tv_device_address);
            // 设置tag
            convertView.setTag(holder);
        } else {
            // 取得tag
            holder = (UsbViewHolder) convertView.getTag();
        }
        // A new listener each bind captures the row's current position, so a recycled row reports
        // the right index.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        // 绑定数据
        holder.nameView.setText(context.getString(R.string.usb_device) + (position + 1));
        // The label counts from 1 in list order (row 0 shows the usb_device string plus "1"), so
        // it follows position and not the device itself; the second line is
        // UsbDevice.getDeviceName.
        holder.addressView.setText(devices.get(position).getDeviceName());
        return convertView;
    }

    public interface OnUsbDeviceSelectedListener {
        void onItemClick(int pos);
    }

    /**
     * Holds the two TextViews in the row's tag so a recycled row rebinds without lookups.
     */
    static class UsbViewHolder {
        public TextView nameView;
        public TextView addressView;
    }
}
