/*
 * Lists discovered Bluetooth devices, one row each with name and address, and passes a tapped
 * row's device to the listener given at construction. addDevice fills the list and clearDevices
 * and setSearching empty it. Each holder made in onCreateViewHolder shares the adapter's listener,
 * and bind sets the holder's text and click target.
 */
package com.cyvatra.linkdr.linkdr20;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.DeviceViewHolder> {

    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private OnDeviceClickListener listener;

    interface OnDeviceClickListener {
        void onDeviceClick(BluetoothDevice device);
    }

    public BluetoothDeviceAdapter(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Skips a device already in the list, judged by equals, so repeated scan results give one row.
     * It does not notify the RecyclerView, so the caller must do that for a new row to show.
     */
    public void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    /**
     * With refresh false the list is emptied, but the view is only redrawn at the caller's next
     * notify call.
     */
    public void clearDevices(boolean refresh) {
        devices.clear();
        if (refresh)
            notifyDataSetChanged();
    }

    /** A new search starts from an empty list; ending it keeps the devices found. */
    public void setSearching(boolean searching) {
        if (searching)
            clearDevices(true);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Any exception while binding, such as a position past the list's end, is printed, and the
        // row keeps what it showed before.
        try {
            holder.bind(devices.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.add_bluethoothitem, viewGroup, false);

        return new DeviceViewHolder(itemView, listener);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView addressText;
        View itemView;
        BluetoothDevice device = null;
        OnDeviceClickListener listener = null;

        public DeviceViewHolder(View itemView, OnDeviceClickListener listener) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.bledevice_name);
            addressText = (TextView) itemView.findViewById(R.id.bledevice_address);
            this.listener = listener;
        }


        public void bind(final BluetoothDevice device) {

            // On recent Android versions, reading the name can throw SecurityException without the
            // Bluetooth connect permission. The address line is then skipped too, but the click
            // target below is still set.
            try {
                nameText.setText(device.getName());
                addressText.setText(device.getAddress());
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            this.device = device;

            // The click handler uses the bind parameter rather than the field, so a recycled
            // holder reports the device it was last bound to. It does nothing if the adapter was
            // built with a null listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && device != null) {
                        listener.onDeviceClick(device);
                    }
                }
            });
        }

    }
}
