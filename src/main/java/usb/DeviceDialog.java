/*
 * Shows the controller's filtered device list, read once when the dialog is built, as one row per
 * device labelled with its product name or, when that is null, its device-node name. A tapped
 * row's position indexes that same list, and the device goes to requestPermission, which connects
 * at once if permission is already held.
 */
package usb;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallalio.android.usbdualcamerapro.R;

import java.util.ArrayList;

/**
 * Lists the attached devices; picking one asks for its permission. The activity dismisses it when
 * the devices change (status 34).
 */
public final class DeviceDialog extends AlertDialog implements AdapterView.OnItemClickListener {
    public final CameraController controller;
    public final ArrayList<UsbDevice> devices;

    public DeviceDialog(Context context, CameraController controller) {
        super(context);
        this.controller = controller;
        // The list is not refreshed later, so adapter positions and indexes into devices stay
        // aligned while the dialog lives.
        this.devices = controller.getDeviceList();
        ArrayList<String> names = new ArrayList<>();
        for (UsbDevice device : devices) {
            names.add(device.getProductName() != null ? device.getProductName() : device.getDeviceName());
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        // An empty list still builds an empty list view and only changes the title.
        setTitle(devices.isEmpty() ? R.string.no_device : R.string.device_prompt);
        setView(listView);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        controller.requestPermission(devices.get(position));
    }
}
