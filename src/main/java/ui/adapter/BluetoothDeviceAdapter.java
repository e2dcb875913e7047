/*
 * Shows paired and unpaired Bluetooth devices in one list, with a title row above each group. Rows
 * run as: position 0 is the paired title, the next pairedDevices.size() rows are paired devices,
 * then the unpaired title, then the unpaired devices. getCount, getItemViewType and getView all
 * rely on this same arithmetic, so changing the row order means changing all three together.
 * Device rows read the shared App instance on every bind to mark the current printer as connected.
 */
package ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.epaste.printer.R;

import java.util.List;

import utils.App;

public class BluetoothDeviceAdapter extends BaseAdapter {
    /**
     * Shared App singleton whose printerAddress and connectState are read on each device-row bind,
     * so a refresh reflects the latest connection.
     */
    private App app = App.getInstance();
    private Context context;
    private List<BluetoothDevice> pairedDevices;// 已配对蓝牙设备
    private List<BluetoothDevice> unpairedDevices;// 未配对蓝牙设备

    public BluetoothDeviceAdapter(List<BluetoothDevice> pairedDevices, List<BluetoothDevice> unpairedDevices, Context context) {
        this.pairedDevices = pairedDevices;
        this.unpairedDevices = unpairedDevices;
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {// 返回所有部件布局类型的数量
        // Two types make the list recycle title rows only into title rows and device rows only
        // into device rows, so getView can cast a recycled device row's tag to DeviceViewHolder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {// 根据位置，返回当前应显示布局类型
        // Example: with 3 paired devices, rows 0 and 4 are titles (type 0), and rows 1–3 and 5
        // onward are devices (type 1).
        if (position == pairedDevices.size() + 1 || position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getCount() {
        // The +2 counts the two title rows, so with no devices at all both titles still show.
        return pairedDevices.size() + unpairedDevices.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every row, so callers cannot fetch a device through the adapter and
        // must map positions themselves.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                // Title rows are inflated fresh on each call instead of reusing convertView.
                convertView = LayoutInflater.from(context).inflate(R.layout.listview_title, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.lv_title);
                if (position == 0) {
                    title.setText(context.getResources().getString(R.string.paired_device));

                } else {
                    title.setText(context.getResources().getString(R.string.unpaired_device));

                }
                break;
            case 1:
                BluetoothDevice device = null;
                // A paired row at position p maps to index p-1; e.g. row 1 is pairedDevices index
                // 0.
                if (position < pairedDevices.size() + 1) {
                    device = pairedDevices.get(position - 1);
                }
                if (position > pairedDevices.size() + 1) {
                    if (unpairedDevices.size() > 0) {
                        // Skips the paired rows and both titles; with 3 paired devices, row 5 maps
                        // to unpairedDevices index 0.
                        device = unpairedDevices.get(position - pairedDevices.size() - 2);
                    }
                }

                if (device != null) {
                    DeviceViewHolder holder;
                    if (convertView == null) {
                        // 生成item对象
                        convertView = View.inflate(context, R.layout.bluetooth_item, null);
                        // 创建 ViewHolder对象
                        holder = new DeviceViewHolder();
                        // 查找控件
                        holder.addressText = (TextView) convertView.findViewById(R.id.tv_device_address);
                        holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                        holder.stateText = (TextView) convertView.findViewById(R.id.tv_device_conn_state);

                        convertView.setTag(holder);
                    } else {// 获取到holder
                        holder = (DeviceViewHolder) convertView.getTag();
                    }

                    // 数据绑定
                    holder.nameText.setText(context.getString(R.string.bluetooth_name) + device.getName());
                    holder.addressText.setText(context.getString(R.string.bluetooth_address) + device.getAddress());

                    // Only the device whose address equals app.printerAddress, with
                    // connectionState 2, shows the connected text.
                    if (app.connectState == 2 && !TextUtils.isEmpty(app.printerAddress)
                            && app.printerAddress.equals(device.getAddress())) {
                        holder.stateText.setText(context.getString(R.string.connected));
                    } else {
                        holder.stateText.setText(""); // 否则 设置为 断开 状态
                    }
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Caches the three TextViews on a device row so a recycled row skips findViewById.
     */
    static class DeviceViewHolder {
        public TextView nameText;
        public TextView addressText;
        public TextView stateText;
    }
}
